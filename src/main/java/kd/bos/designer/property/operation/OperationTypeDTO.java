/*
 * Serializable bean describing one available operation type, with getters and setters only.
 * Nothing is validated or derived. Unset fields are null, seq is 0 and entityOperation is false.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * DTO describing a single available operation type.
 */
@ApiModel
public class OperationTypeDTO implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized instances compatible as long as the field layout
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam("操作类型标识")
    private String id;

    @ApiParam("操作类型名称")
    private String name;

    @ApiParam("操作类型描述")
    private String desc;

    /**
     * This is a primitive long, so an unset order reads as 0 rather than null.
     */
    @ApiParam("显示顺序")
    private long seq;

    /**
     * This is a primitive boolean, so it reads as false until set.
     */
    @ApiParam("是否为实体操作（有 opServiceClass）")
    private boolean entityOperation;

    @ApiParam("操作参数配置表单ID")
    private String settingFormId;

    @ApiParam("适用的领域模型类型（逗号分隔）")
    private String modelType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public boolean isEntityOperation() {
        return entityOperation;
    }

    public void setEntityOperation(boolean entityOperation) {
        this.entityOperation = entityOperation;
    }

    public String getSettingFormId() {
        return settingFormId;
    }

    public void setSettingFormId(String settingFormId) {
        this.settingFormId = settingFormId;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }
}
