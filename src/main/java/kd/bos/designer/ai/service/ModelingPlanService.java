/*
 * Turns a project's approved requirement artifact, read as JSON through AiProjectDAO, into a DRAFT
 * ModelingPlan: an ordered list of entity-creation operations followed by field-creation
 * operations, where each field operation depends on its entity's operation. generatePlan makes two
 * passes over the artifact's entities and skips PENDING entities and fields in both. One shared
 * counter numbers the operations, so every entity operation comes before any field operation.
 * recommendTemplate and detectMultipleBills then read the same artifact with the same PENDING
 * filter to fill in the template and multi-bill flag. No state is kept between calls apart from
 * the DAO and a Jackson ObjectMapper.
 */
package kd.bos.designer.ai.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.dao.AiProjectDAO;
import kd.bos.designer.ai.model.dto.ModelingOperation;
import kd.bos.designer.ai.model.dto.ModelingPlan;
import kd.bos.designer.ai.model.dto.RequirementArtifact;
import kd.bos.designer.ai.model.dto.RequirementEntity;
import kd.bos.designer.ai.model.dto.RequirementField;
import kd.bos.designer.ai.model.enums.EntityType;
import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.model.enums.ItemStatus;
import kd.bos.designer.ai.model.enums.ModelingPlanStatus;
import kd.bos.designer.ai.model.enums.OperationStatus;
import kd.bos.designer.ai.model.enums.OperationType;
import kd.bos.designer.ai.model.enums.RequirementStatus;

/**
 * 建模计划生成服务
 *
 * <p>业务流程：
 * <ol>
 *   <li>读取项目当前的需求产物，要求其状态为 APPROVED</li>
 *   <li>遍历 Entities → CreateEntity 操作</li>
 *   <li>遍历每个实体的 Fields → CreateField 操作（依赖对应实体）</li>
 *   <li>推荐表单模板（基础资料实体 → bos_basetpl；含组织字段 → bos_billorgtpl；否则 bos_billtpl）</li>
 *   <li>返回状态为 DRAFT 的 ModelingPlan</li>
 * </ol>
 *
 * <p>跳过 status=PENDING 的实体与字段。
 */
public class ModelingPlanService {

    private static final Logger LOG = Logger.getLogger(ModelingPlanService.class.getName());
    /**
     * Resource application name passed to ResManager when loading the localized organization
     * keywords.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private final AiProjectDAO projectDAO;
    /**
     * Created once per service instance and used only to parse the artifact JSON into
     * RequirementArtifact.
     */
    private final ObjectMapper objectMapper;

    public ModelingPlanService(AiProjectDAO projectDAO) {
        this.projectDAO = projectDAO;
        this.objectMapper = new ObjectMapper();
    }

    // ================================================================
    // 主入口
    // ================================================================

    /**
     * 为指定项目生成建模计划。
     *
     * @param projectId 项目 ID
     * @return 生成的 ModelingPlan（status=DRAFT）
     * @throws Exception 若找不到 artifact 或 artifact 未批准
     */
    public ModelingPlan generatePlan(long projectId) throws Exception {
        // Step 1: 读取已批准的 artifact
        String artifactJson = projectDAO.getCurrentArtifactJson(projectId);
        // Without an artifact there is nothing to plan, so the call stops before any parsing.
        if (artifactJson == null) {
            throw new IllegalStateException("No artifact found for project: " + projectId);
        }
        RequirementArtifact artifact = objectMapper.readValue(artifactJson, RequirementArtifact.class);
        // Only APPROVED artifacts are planned; any other status, including a null status, raises
        // IllegalStateException.
        if (artifact.getStatus() != RequirementStatus.APPROVED) {
            throw new IllegalStateException(
                    "Artifact must be APPROVED. Current: " + artifact.getStatus());
        }

        // Step 2: 生成操作列表
        List<ModelingOperation> ops = new ArrayList<>();
        // One counter serves both passes, so entity operations take the first numbers and fields
        // continue after them; e.g. 2 entities with 3 fields give seq 1,2 for entities and 3,4,5
        // for fields.
        int seq = 1;

        // 2a: 实体创建操作（跳过 PENDING）
        Map<String, String> entityOpIdMap = new HashMap<>(); // entity id → opId
        // A null entity list yields a plan with no operations and totalCount 0.
        if (artifact.getEntities() != null) {
            for (RequirementEntity entity : artifact.getEntities()) {
                if (entity.getStatus() == ItemStatus.PENDING) continue;

                // Operation ids are "OP-" plus the source node id (entity id E1 becomes OP-E1), so
                // entity and field ids share one namespace here.
                String opId = "OP-" + entity.getId();
                // Only non-PENDING entities are recorded, which is what lets the field pass look
                // up the dependency for each entity it keeps.
                entityOpIdMap.put(entity.getId(), opId);

                Map<String, Object> params = new LinkedHashMap<>();
                params.put("entityKey", entity.getEntityKey());
                params.put("displayName", entity.getDisplayName());
                params.put("tableName", entity.getTableName());
                // An entity with no type is sent as "BillEntity".
                params.put("entityType", entity.getType() != null ? entity.getType().name() : "BillEntity");
                // The parent is passed as the raw entity id from the artifact, not as an operation
                // id, and is left out entirely when null.
                if (entity.getParentEntityId() != null) {
                    params.put("parentEntityId", entity.getParentEntityId());
                }

                ModelingOperation op = new ModelingOperation();
                op.setOperationId(opId);
                op.setSeq(seq++);
                op.setType(OperationType.CREATE_ENTITY);
                op.setApiEndpoint("/kddm/entity/create");
                op.setParams(params);
                // Entity operations declare no dependencies even when a parent is given; the
                // parent appears only in params.
                op.setDependsOn(Collections.emptyList());
                op.setSourceNodeId(entity.getId());
                // Every operation starts as PENDING_EXECUTION; nothing runs while the plan is
                // built.
                op.setStatus(OperationStatus.PENDING_EXECUTION);

                ops.add(op);
            }
        }

        // 2b: 字段创建操作（按实体分组，依赖对应实体操作）
        if (artifact.getEntities() != null) {
            for (RequirementEntity entity : artifact.getEntities()) {
                // The same PENDING filter as the first pass, so fields of a skipped entity are
                // dropped along with it.
                if (entity.getStatus() == ItemStatus.PENDING) continue;
                if (entity.getFields() == null) continue;

                String entityOpId = entityOpIdMap.get(entity.getId());

                for (RequirementField field : entity.getFields()) {
                    if (field.getStatus() == ItemStatus.PENDING) continue;

                    String opId = "OP-" + field.getId();

                    // 字段配置项直接平铺在 params 中
                    Map<String, Object> params = new LinkedHashMap<>();
                    // The owning entity's key is repeated in each field's params, so a field
                    // operation names its entity both by key and through dependsOn.
                    params.put("entityKey", entity.getEntityKey());
                    params.put("fieldKey", field.getFieldKey());
                    params.put("displayName", field.getDisplayName());
                    // A field with no data type is sent as "TextField".
                    params.put("dataType", field.getDataType() != null
                            ? field.getDataType().name() : "TextField");
                    params.put("mustInput", field.isMustInput());
                    params.put("enableNull", field.isEnableNull());
                    // comboValues is omitted when null or empty, while the other optional keys
                    // below are included whenever they are non-null.
                    if (field.getComboValues() != null && !field.getComboValues().isEmpty()) {
                        params.put("comboValues", field.getComboValues());
                    }
                    if (field.getBasedataNumber() != null) {
                        params.put("basedataNumber", field.getBasedataNumber());
                    }
                    if (field.getBasedataDisplayField() != null) {
                        params.put("basedataDisplayField", field.getBasedataDisplayField());
                    }
                    if (field.getRefBillNumber() != null) {
                        params.put("refBillNumber", field.getRefBillNumber());
                    }

                    ModelingOperation op = new ModelingOperation();
                    op.setOperationId(opId);
                    op.setSeq(seq++);
                    op.setType(OperationType.CREATE_FIELD);
                    op.setApiEndpoint("/kddm/field/create");
                    op.setParams(params);
                    // Falls back to no dependency when no entity operation id was recorded for
                    // this entity.
                    op.setDependsOn(entityOpId != null ? Collections.singletonList(entityOpId) : Collections.emptyList());
                    op.setSourceNodeId(field.getId());
                    op.setStatus(OperationStatus.PENDING_EXECUTION);

                    ops.add(op);
                }
            }
        }

        // Step 3: 构造 ModelingPlan
        String date = LocalDate.now()
                .format(DateTimeFormatter.BASIC_ISO_DATE);
        // Example: requirementId "REQ-7" and version 2 give "PLAN-REQ-7-V2"; without a
        // requirementId the current date in yyyyMMdd form takes its place.
        String planId = String.format("PLAN-%s-V%d",
                artifact.getRequirementId() != null ? artifact.getRequirementId() : date,
                artifact.getVersion());

        String recommendedTemplate = recommendTemplate(artifact);

        // 检测多单据场景，供前端显示提示
        boolean multipleBills = detectMultipleBills(artifact);

        ModelingPlan plan = new ModelingPlan();
        plan.setModelingPlanId(planId);
        plan.setRequirementId(artifact.getRequirementId());
        plan.setArtifactVersion(artifact.getVersion());
        // Instant.toString gives an ISO-8601 UTC timestamp.
        plan.setGeneratedAt(Instant.now().toString());
        plan.setStatus(ModelingPlanStatus.DRAFT);
        plan.setOperations(ops);
        // totalCount matches the operations list; the success, failed and skipped counters start
        // at zero because nothing has been executed.
        plan.setTotalCount(ops.size());
        plan.setSuccessCount(0);
        plan.setFailedCount(0);
        plan.setSkippedCount(0);
        plan.setRecommendedTemplate(recommendedTemplate);
        plan.setMultipleBills(multipleBills);

        return plan;
    }

    // ================================================================
    // 内部工具
    // ================================================================

    /**
     * 根据实体类型和字段推荐表单模板：
     * 基础资料实体→bos_basetpl，含组织字段→bos_billorgtpl，其余→bos_billtpl
     */
    private String recommendTemplate(RequirementArtifact artifact) {
        // With no entities at all, the plain bill template is the default.
        if (artifact.getEntities() == null) return "bos_billtpl";

        // 检测基础资料实体
        boolean hasBasedata = artifact.getEntities().stream()
                .filter(e -> e.getStatus() != ItemStatus.PENDING)
                .anyMatch(e -> EntityType.BaseEntity == e.getType());
        // Base data takes precedence: one BaseEntity yields bos_basetpl even if another entity has
        // an organization field.
        if (hasBasedata) return "bos_basetpl";

        // 检测 org 字段：key/name 小写后比较
        for (RequirementEntity entity : artifact.getEntities()) {
            if (entity.getStatus() == ItemStatus.PENDING) continue;
            if (entity.getFields() == null) continue;
            for (RequirementField field : entity.getFields()) {
                if (field.getStatus() == ItemStatus.PENDING) continue;
                // Null keys and names become empty strings, so the contains checks below simply
                // fail instead of throwing.
                String key = field.getFieldKey() != null ? field.getFieldKey().toLowerCase() : "";
                String name = field.getDisplayName() != null ? field.getDisplayName().toLowerCase() : "";
                // The first field that matches wins: its lowercased key contains "org" (e.g.
                // "FOrgId" becomes "forgid"), its display name contains either localized keyword,
                // or its data type is OrgField.
                if (key.contains("org") || key.contains("forg")
                        || name.contains(ResManager.loadKDString("组织","ModelingPlanService_0",BOS_DESIGNER_AI)) || name.contains(ResManager.loadKDString("机构","ModelingPlanService_1",BOS_DESIGNER_AI))
                        || FieldDataType.OrgField == field.getDataType()) {
                    return "bos_billorgtpl";
                }
            }
        }
        // Reached when there is no base-data entity and no organization-like field.
        return "bos_billtpl";
    }

    // ================================================================
    // 多单据场景检测
    // ================================================================

    /**
     * 检测需求是否描述了多个独立单据。
     *
     * <p>遍历所有非 PENDING 实体，以下两种情况不计为"根单据"：
     * <ul>
     *   <li>类型名包含 {@code Entry} 的实体（分录）</li>
     *   <li>有 {@code parentEntityId} 的实体</li>
     * </ul>
     * 若"根单据"数量 &gt; 1，说明用户需求中存在多个独立单据。
     *
     * @param artifact 完整需求产物
     * @return true 表示需要分单据创建；false 表示单张单据即可
     */
    private boolean detectMultipleBills(RequirementArtifact artifact) {
        // A null entity list counts as a single bill.
        if (artifact.getEntities() == null) return false;
        int rootCount = 0;
        for (RequirementEntity entity : artifact.getEntities()) {
            if (entity.getStatus() == ItemStatus.PENDING) continue;
            // A null type becomes an empty string, so such an entity is never treated as an entry.
            String typeStr = entity.getType() != null ? entity.getType().name() : "";
            // Entries are recognised by the enum constant name containing "Entry", not by a fixed
            // type list.
            boolean isEntry = typeStr.contains("Entry");
            // An empty parentEntityId counts as no parent, so that entity can still be a root.
            boolean hasParent = entity.getParentEntityId() != null && !entity.getParentEntityId().isEmpty();
            if (!isEntry && !hasParent) {
                rootCount++;
            }
        }
        // Example: a bill, its entry and a second unrelated bill give rootCount 2, so this returns
        // true.
        return rootCount > 1;
    }
}
