/*
 * Validates a batch of MetaOps in three stages and, if every stage passes, groups them into
 * PreviewGroup objects with a summary, diff text and risk hints. Stage one checks each op's shape
 * and gives any op without an idempotency key a random one, which changes the op in place. Stage
 * two reads form and entity metadata for the session's form id and asks the finder to confirm that
 * each target exists. Stage three applies the policy rules. Errors are collected across all ops
 * and returned together as one failure, and an exception during the metadata read becomes an error
 * instead of being thrown.
 */
package kd.bos.designer.ai.copilot.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.designer.ai.copilot.model.PreviewGroup;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.copilot.service.SchemaContextBuilder;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/**
 * MetaOps 预览引擎
 *
 * 职责：
 * - Schema 校验：检查 MetaOp 格式和必填字段
 * - 目标命中校验：验证目标元素存在（via MetaOpsFinder）
 * - 策略校验：判定可执行性和风险
 */
public class MetaOpsPreview {

    private static final Logger LOG = Logger.getLogger(MetaOpsPreview.class.getName());

    private final SchemaContextBuilder schemaBuilder;
    private final MetaOpsFinder finder;
    private final ObjectMapper objectMapper;

    public MetaOpsPreview(SchemaContextBuilder schemaBuilder, MetaOpsFinder finder, ObjectMapper objectMapper) {
        this.schemaBuilder = schemaBuilder;
        this.finder = finder;
        this.objectMapper = objectMapper;
    }

    /**
     * 预览 MetaOps 变更
     */
    public MetaOpsResult.PreviewResult preview(List<MetaOp> ops, SessionContext ctx) {
        // Errors are collected rather than returned at the first one, so the caller sees every
        // problem in the batch.
        List<String> errors = new ArrayList<>();

        // 校验1: Schema 校验（每个 op 独立校验）
        for (MetaOp op : ops) {
            List<String> schemaErrors = validateSchema(op);
            errors.addAll(schemaErrors);
        }
        // Schema errors stop the preview before any metadata is read, so later stages can assume
        // each op has a type and, unless it is createModel, a target.
        if (!errors.isEmpty()) {
            return MetaOpsResult.PreviewResult.failure(errors);
        }

        // 校验2: 目标命中校验
        try {
            // 从 SessionContext 获取表单 ID
            String formId = ctx.getFormId();
            FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            if (formMeta == null) {
                // Form metadata is required. Entity metadata may be null; in that case entity
                // lookups report not found and policy checks are skipped.
                errors.add("Failed to read form metadata, formId=" + formId + ", please verify the form number is correctly registered");
                return MetaOpsResult.PreviewResult.failure(errors);
            }

            EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);

            for (MetaOp op : ops) {
                // createModel and add ops skip target lookup
                if (op.getOp() == MetaOp.OpType.createModel) {
                    // continue skips both the target lookup and the policy check for createModel.
                    continue;
                }
                if (op.getOp() != MetaOp.OpType.add) {
                    // add 操作不需要定位现有元素
                    MetaOpsResult.FindResult findResult = finder.find(op, entityMeta, formMeta);
                    if (!findResult.isFound()) {
                        errors.add("Target element not found: " + op.getTarget().getValue()
                                + " (" + findResult.getMessage() + ")");
                    }
                }

                // 校验3: 策略校验
                if (entityMeta != null) {
                    errors.addAll(validatePolicy(op, entityMeta));
                }
            }
        } catch (Exception e) {
            // Any exception ends stage two early; errors gathered before it are kept along with
            // this one.
            errors.add("Failed to read metadata: " + e.getMessage());
        }

        if (!errors.isEmpty()) {
            return MetaOpsResult.PreviewResult.failure(errors);
        }

        // 分组 PreviewGroup
        List<PreviewGroup> groups = groupOps(ops, ctx);

        // Success is reached only when all three stages produced no errors.
        return MetaOpsResult.PreviewResult.success(groups);
    }

    /**
     * Schema 校验：检查 MetaOp 格式和必填字段
     */
    private List<String> validateSchema(MetaOp op) {
        List<String> errors = new ArrayList<>();

        if (op.getOp() == null) {
            errors.add("MetaOp missing op type");
        }
        // A null op type is not equal to createModel, so an op with neither type nor target gets
        // two errors.
        if (op.getOp() != MetaOp.OpType.createModel && op.getTarget() == null) {
            errors.add("MetaOp missing target");
        }
        if (op.getIdempotencyKey() == null || op.getIdempotencyKey().isEmpty()) {
            // The generated key is set on the MetaOp itself, so it travels with the op into the
            // groups and beyond.
            op.setIdempotencyKey(UUID.randomUUID().toString());
        }

        return errors;
    }

    /**
     * 策略校验：判定可执行性
     */
    private List<String> validatePolicy(MetaOp op, EntityMetadata entityMeta) {
        List<String> errors = new ArrayList<>();

        // 策略：禁止删除主键字段
        if (op.getOp() == MetaOp.OpType.remove && op.getTarget() != null) {
            String key = op.getTarget().getValue();
            // The check ignores case, so "fid" and "FENTRYID" are also rejected; it applies only
            // to remove ops, whatever the tree type.
            if ("FID".equalsIgnoreCase(key) || "FEntryID".equalsIgnoreCase(key)) {
                errors.add("Cannot delete primary key field: " + key);
            }
        }

        return errors;
    }

    /**
     * 将 MetaOps 分组为 PreviewGroup
     */
    private List<PreviewGroup> groupOps(List<MetaOp> ops, SessionContext ctx) {
        // Group by op kind + target type + parent scope
        Map<String, List<MetaOp>> grouped = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in the order they first appear, and each group keeps the
        // input order of its ops. For example, [remove under "entry", form modify, add under
        // "entry"] gives "entity_entry" with two ops, then "form_ops" with one.
        for (MetaOp op : ops) {
            // createModel is grouped separately; other ops by tree type and parent scope
            String groupKey;
            if (op.getOp() == MetaOp.OpType.createModel) {
                groupKey = "createModel";
            } else if (op.getTarget() != null && op.getTarget().getTreeType() == MetaTarget.TreeType.form) {
                groupKey = "form_ops";
            } else {
                String parent = op.getTarget() != null ? op.getTarget().getParentScope() : null;
                // Entity-tree ops, and ops with a null tree type, are grouped by parent scope; ops
                // with no scope share "entity_root".
                groupKey = parent != null ? "entity_" + parent : "entity_root";
            }
            if (!grouped.containsKey(groupKey)) {
                grouped.put(groupKey, new ArrayList<MetaOp>());
            }
            grouped.get(groupKey).add(op);
        }

        List<PreviewGroup> groups = new ArrayList<>(grouped.size());
        for (Map.Entry<String, List<MetaOp>> entry : grouped.entrySet()) {
            PreviewGroup group = new PreviewGroup();
            // Group ids are random, so the same ops get different group ids on each preview.
            group.setGroupId(UUID.randomUUID().toString());
            group.setGroupLabel(entry.getKey());
            group.setOps(entry.getValue());
            group.setSummary(buildGroupSummary(entry.getValue()));
            group.setDiff(buildDiffPreview(entry.getValue(), ctx));
            group.setRisks(buildRiskHints(entry.getValue()));
            groups.add(group);
        }

        return groups;
    }

    private String buildGroupSummary(List<MetaOp> ops) {
        StringBuilder sb = new StringBuilder();
        for (MetaOp op : ops) {
            // One line per op, with no trailing newline.
            if (sb.length() > 0) sb.append("\n");
            sb.append(describeOp(op));
        }
        return sb.toString();
    }

    private String describeOp(MetaOp op) {
        String action;
        // The switch needs a non-null op type, which validateSchema guarantees before grouping
        // runs.
        switch (op.getOp()) {
            case add:       action = "新增"; break;
            case modify:    action = "修改"; break;
            case remove:    action = "删除"; break;
            case move:      action = "移动"; break;
            case createModel: action = "创建模型"; break;
            default:        action = String.valueOf(op.getOp());
        }
        String target = "";
        if (op.getTarget() != null) {
            // For example, a remove targeting value "remark" reads "删除 ", then the element type,
            // then " remark".
            target = " " + op.getTarget().getElementType() + " " + op.getTarget().getValue();
        }
        return action + target;
    }

    /**
     * 构建 diff 预览文本
     * 显示每个操作的增删改 diff
     */
    private String buildDiffPreview(List<MetaOp> ops, SessionContext ctx) {
        StringBuilder diff = new StringBuilder();
        // The text uses unified-diff style headers, with a "+", "-" or "~" prefix per op line.
        diff.append("--- a/metadata (before)\n");
        diff.append("+++ b/metadata (after)\n");
        diff.append("@@ changes @@\n");
        for (MetaOp op : ops) {
            switch (op.getOp()) {
                case add:
                    diff.append("+  ").append(describeOp(op));
                    if (op.getValue() != null) {
                        try {
                            // Add values are rendered as JSON through the shared ObjectMapper.
                            diff.append(": ").append(objectMapper.writeValueAsString(op.getValue()));
                        } catch (Exception e) { /* ignore */ }
                    }
                    diff.append("\n");
                    break;
                case modify:
                    // A modify op is shown as two lines on target.path; the new value is appended
                    // through its string form, not as JSON.
                    diff.append("-  ").append(op.getTarget().getValue()).append(".").append(op.getPath()).append(" = (old value)\n");
                    diff.append("+  ").append(op.getTarget().getValue()).append(".").append(op.getPath()).append(" = ").append(op.getValue()).append("\n");
                    break;
                case remove:
                    diff.append("-  ").append(describeOp(op)).append("\n");
                    break;
                case createModel:
                    diff.append("+  [new model] ");
                    if (op.getValue() != null) {
                        try {
                            diff.append(objectMapper.writeValueAsString(op.getValue()));
                        } catch (Exception e) { /* ignore */ }
                    }
                    diff.append("\n");
                    break;
                default:
                    // move, and any other type not listed above, is shown with the "~" prefix.
                    diff.append("~  ").append(describeOp(op)).append("\n");
            }
        }
        return diff.toString();
    }

    private List<String> buildRiskHints(List<MetaOp> ops) {
        List<String> risks = new ArrayList<>();
        for (MetaOp op : ops) {
            // Only remove ops produce a hint, one per op; a group with no removes has an empty
            // list.
            if (op.getOp() == MetaOp.OpType.remove) {
                risks.add("Delete operation is irreversible and may cause data loss: " + op.getTarget().getValue());
            }
        }
        return risks;
    }

}
