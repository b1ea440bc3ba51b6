/*
 * One metadata operation proposed by the model or generated as an undo step: what to do (add,
 * modify, remove, move or createModel), on which element (the target), which property path, the
 * new value, extra placement hints (parentKey, index, destination, afterField, formParentScope)
 * and an idempotency key. A plain bean that Jackson binds from the model's JSON and writes to and
 * reads from the operation log; unknown JSON properties are ignored.
 */
package kd.bos.designer.ai.copilot.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * 元数据操作
 * <p>
 * op + target 定位元素，path/value 描述变更，extra 携带位置等附加参数。
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaOp {

    /**
     * 操作类型
     */
    public enum OpType {
        add,
        modify,
        remove,
        move,
        /** 新建完整模型（实体 + 表单） */
        createModel
    }

    private OpType op;
    private MetaTarget target;
    /**
     * Property path for modify; null with a map value means a batch of properties.
     */
    private String path;
    private Object value;
    private Map<String, Object> extra;
    private String idempotencyKey;

    public OpType getOp() { return op; }
    public void setOp(OpType op) { this.op = op; }

    public MetaTarget getTarget() { return target; }
    public void setTarget(MetaTarget target) { this.target = target; }

    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }

    public Map<String, Object> getExtra() { return extra; }
    public void setExtra(Map<String, Object> extra) { this.extra = extra; }

    public String getIdempotencyKey() { return idempotencyKey; }
    public void setIdempotencyKey(String idempotencyKey) { this.idempotencyKey = idempotencyKey; }
}
