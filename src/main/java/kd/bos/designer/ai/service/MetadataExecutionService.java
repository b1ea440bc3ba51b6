/*
 * Carries out the modeling plan of a project's approved requirement artifact in an app: one bill
 * per root entity of the plan, made from a template by BillScaffoldService, with the plan's entry
 * entities as entries of that bill and each planned field built by FieldCreatorRegistry, then
 * saved through MetadataUtil and placed in the function group. The plan comes from
 * ModelingPlanService, so an artifact that is not APPROVED is refused and PENDING nodes are left
 * out. Each bill is made on its own: a failure is reported in its entityResults entry and the
 * other bills go on.
 */
package kd.bos.designer.ai.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.designer.ai.dao.AiProjectDAO;
import kd.bos.designer.ai.model.dto.ModelingOperation;
import kd.bos.designer.ai.model.dto.ModelingPlan;
import kd.bos.designer.ai.model.dto.RequirementArtifact;
import kd.bos.designer.ai.model.dto.RequirementEntity;
import kd.bos.designer.ai.model.dto.RequirementField;
import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 元数据执行服务：按建模计划在应用中创建单据（骨架 + 分录 + 字段）。
 */
public class MetadataExecutionService {

    private static final Logger LOG = Logger.getLogger(MetadataExecutionService.class.getName());
    /**
     * Resource project name passed to ResManager.loadKDString for the localized error texts.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private final AiProjectDAO projectDAO;
    private final ModelingPlanService planService;
    private final ObjectMapper objectMapper;

    public MetadataExecutionService(AiProjectDAO projectDAO) {
        this.projectDAO = projectDAO;
        // The plan service shares this DAO, so the plan and the artifact read below come from the
        // same project store.
        this.planService = new ModelingPlanService(projectDAO);
        this.objectMapper = new ObjectMapper();
        // An enum value in the artifact JSON that the enums do not know becomes null instead of
        // failing the read. A null field type is then built as a TextField, and a null entity type
        // is not counted as an entry.
        this.objectMapper.configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
    }

    /**
     * 执行项目的建模计划。
     *
     * @param templateNumber 模板单据编码；为空时使用计划推荐的模板
     * @return success（全部单据成功）、planId、templateNumber、entityResults（每张单据：
     *         entityId、entityKey、number、success、formId、fieldCount、entryCount、skippedFields 或 error）
     * @throws Exception 找不到产物或产物未批准时
     */
    public Map<String, Object> executePlan(long projectId, String bizAppId, String bizUnitId,
                                           String templateNumber) throws Exception {
        // The plan is generated before the artifact is read and before any metadata is built. An
        // artifact refused by the plan service therefore fails the whole call with nothing
        // created.
        ModelingPlan plan = planService.generatePlan(projectId);
        // The artifact is read again because the plan carries only node ids, while building needs
        // each node's keys, names, table names and fields.
        RequirementArtifact artifact = objectMapper.readValue(
                projectDAO.getCurrentArtifactJson(projectId), RequirementArtifact.class);
        // A template number that is null or only whitespace falls back to the plan's
        // recommendation, so "  " uses the recommended template.
        String tpl = templateNumber != null && !templateNumber.trim().isEmpty()
                ? templateNumber : plan.getRecommendedTemplate();

        // The plan decides which nodes are made: its operations name them by source node id.
        Set<String> planned = new HashSet<>();
        for (ModelingOperation op : plan.getOperations()) planned.add(op.getSourceNodeId());

        // Artifact order is kept, so bills, entries and fields are built in the order the model
        // wrote them.
        List<RequirementEntity> entities = new ArrayList<>();
        if (artifact.getEntities() != null) {
            for (RequirementEntity e : artifact.getEntities()) {
                if (planned.contains(e.getId())) entities.add(e);
            }
        }
        List<Map<String, Object>> entityResults = new ArrayList<>();
        boolean allSuccess = true;
        for (RequirementEntity root : entities) {
            // Only root entities start a bill. Entries are picked up inside buildBill by walking
            // up to their root.
            if (!isRoot(root)) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("entityId", root.getId());
            r.put("entityKey", root.getEntityKey());
            try {
                buildBill(root, entities, planned, bizAppId, bizUnitId, tpl, r);
                r.put("success", Boolean.TRUE);
            } catch (Exception e) {
                LOG.log(Level.SEVERE, "[MetadataExecutionService] bill failed: " + root.getEntityKey(), e);
                allSuccess = false;
                r.put("success", Boolean.FALSE);
                // A failure with no message is reported by exception class name, such as
                // "NullPointerException".
                r.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            entityResults.add(r);
        }

        Map<String, Object> result = new LinkedHashMap<>();
        // No root entity in the plan gives an empty result list, which counts as failure even
        // though no bill failed.
        result.put("success", allSuccess && !entityResults.isEmpty());
        result.put("planId", plan.getModelingPlanId());
        result.put("templateNumber", tpl);
        result.put("entityResults", entityResults);
        return result;
    }

    /** 单据根实体：既非分录类型，也没有父实体。 */
    private static boolean isRoot(RequirementEntity e) {
        // Any entity type whose constant name contains "Entry" is an entry. A null type counts as
        // not an entry, so a typeless entity without a parent is a root.
        boolean entry = e.getType() != null && e.getType().name().contains("Entry");
        return !entry && (e.getParentEntityId() == null || e.getParentEntityId().isEmpty());
    }

    /**
     * 创建一张单据：骨架、表头字段、分录及分录字段，保存并放入功能分组，结果写入 r。
     */
    private void buildBill(RequirementEntity root, List<RequirementEntity> entities, Set<String> planned,
                           String bizAppId, String bizUnitId, String tpl, Map<String, Object> r) {
        // The bill number comes from the normalized entity key through DevportalUtil.autoIsvNumber
        // with the current ISV, so it is not the raw key.
        String number = DevportalUtil.autoIsvNumber(key(root.getEntityKey()), MetadataUtil.getCurrentIsv());
        String name = root.getDisplayName() != null ? root.getDisplayName() : root.getEntityKey();
        String modelType = "bos_basetpl".equals(tpl) ? "BaseFormModel" : "BillFormModel";
        BillScaffoldService.ScaffoldResult scaffold =
                BillScaffoldService.createScaffold(number, name, bizAppId, tpl, modelType, bizUnitId);
        FormMetadata form = scaffold.formMeta;
        EntityMetadata entity = scaffold.entityMeta;
        // The template's table name is kept unless the artifact gives a non-empty one.
        if (root.getTableName() != null && !root.getTableName().isEmpty()) {
            entity.getRootEntity().setTableName(root.getTableName());
        }
        // Header fields go into the header panel, entries into the content panel (the form root
        // when the template has neither).
        String headerPanelId = MetaOpsUtils.findHeaderPanelId(form);
        String contentPanelId = MetaOpsUtils.findAdvConParentId(form);
        List<String> skipped = new ArrayList<>();
        int fieldCount = addFields(root, entity.getRootEntity().getId(), headerPanelId, false, planned, form, entity, skipped);

        int entryCount = 0;
        for (RequirementEntity e : entities) {
            // An entry is made only when its parent chain reaches this root within the planned
            // entities. An entry whose parent is not planned gets a null root and is built in no
            // bill. Every entry is attached straight under the bill's root entity (see setParentId
            // below), even one nested under another entry.
            if (isRoot(e) || !root.getId().equals(rootIdOf(e, entities))) continue;
            String entryKey = key(e.getEntityKey());
            // The entry key is checked against both the entity and the form. A clash records the
            // key in skippedFields, the same list used for fields.
            if (entity.getFieldByKey(entryKey) != null || form.getItemByKey(entryKey) != null) {
                skipped.add(entryKey);
                continue;
            }
            EntryEntity entry = new EntryEntity();
            // The entry control reuses this id as its own id and as its entryId, which ties the
            // control to the entry.
            entry.setId(DBServiceHelper.genStringId());
            entry.setKey(entryKey);
            entry.setName(FieldCreatorRegistry.ls(e.getDisplayName() != null ? e.getDisplayName() : entryKey));
            entry.setTableName(e.getTableName() != null && !e.getTableName().isEmpty()
                    ? e.getTableName() : "tk_" + number + "_" + entryKey);
            entry.setParentId(entity.getRootEntity().getId());
            entity.getItems().add(entry);
            EntryAp entryAp = new EntryAp();
            entryAp.setId(entry.getId());
            entryAp.setKey(entryKey);
            entryAp.setName(entry.getName());
            entryAp.setEntryId(entry.getId());
            entryAp.setParentId(contentPanelId != null ? contentPanelId : form.getRootAp().getId());
            // The index is the form's current item count, so each new control goes after
            // everything already on the form.
            entryAp.setIndex(form.getItems().size());
            entryAp.setShowSeq(true);
            form.getItems().add(entryAp);
            fieldCount += addFields(e, entry.getId(), entryAp.getId(), true, planned, form, entity, skipped);
            entryCount++;
        }

        // Both indexes are rebuilt only once every entry and field has been added, just before
        // saving.
        form.createIndex(true);
        entity.createIndex(true);
        Map<String, Object> saved = MetadataUtil.saveAndLog(number, form, entity);
        // Anything but Boolean.TRUE under "success", a missing key included, counts as a failed
        // save. The exception is caught in executePlan and becomes this bill's error.
        if (!Boolean.TRUE.equals(saved.get("success"))) {
            throw new IllegalStateException(String.format(ResManager.loadKDString("单据 %1$s 保存失败：%2$s",
                    "MetadataExecutionService_0", BOS_DESIGNER_AI), number, saved.get("message")));
        }
        // Placement uses the functional group id returned by the scaffold, not the caller's
        // bizUnitId, and is skipped when that id is blank.
        if (scaffold.bizUnitId != null && !scaffold.bizUnitId.trim().isEmpty()) {
            placeInUnit(scaffold.formId, bizAppId, scaffold.bizUnitId);
        }
        r.put("number", number);
        r.put("formId", scaffold.formId);
        r.put("bizUnitId", scaffold.bizUnitId);
        r.put("fieldCount", fieldCount);
        r.put("entryCount", entryCount);
        // skippedFields appears only when something was skipped.
        if (!skipped.isEmpty()) r.put("skippedFields", skipped);
    }

    /**
     * 按计划创建实体的字段及其表单控件（表头 FieldAp，分录 EntryFieldAp）；
     * 与已有字段或控件同标识的字段跳过并记入 skipped。返回创建的字段数。
     */
    private int addFields(RequirementEntity source, String entityId, String apParentId, boolean entry,
                          Set<String> planned, FormMetadata form, EntityMetadata entity, List<String> skipped) {
        // An entity with no field list adds no fields and no controls.
        if (source.getFields() == null) return 0;
        int count = 0;
        for (RequirementField rf : source.getFields()) {
            // Fields left out of the plan are skipped without being recorded.
            if (!planned.contains(rf.getId())) continue;
            String fieldKey = key(rf.getFieldKey());
            if (fieldKey == null || fieldKey.isEmpty()
                    || entity.getFieldByKey(fieldKey) != null || form.getItemByKey(fieldKey) != null) {
                // A null key is recorded as the text "null".
                skipped.add(String.valueOf(fieldKey));
                continue;
            }
            // With key "amount" the context gets "amount", "famount", "famountid", a fresh id, the
            // localized name, the required flag, the owning entity id and the source field.
            FieldBuildContext ctx = new FieldBuildContext(fieldKey, "f" + fieldKey, "f" + fieldKey + "id",
                    DBServiceHelper.genStringId(), FieldCreatorRegistry.ls(
                    rf.getDisplayName() != null ? rf.getDisplayName() : fieldKey), rf.isMustInput(), entityId, rf);
            FieldDataType type = rf.getDataType() != null ? rf.getDataType() : FieldDataType.TextField;
            Field<?> field = FieldCreatorRegistry.create(type, ctx);
            entity.getItems().add(field);
            // Entry fields get an EntryFieldAp under the entry's control, and header fields get a
            // FieldAp under the header panel. In both cases the control shares the field's id and
            // names it as fieldId.
            FieldAp ap = entry ? new EntryFieldAp() : new FieldAp();
            ap.setId(field.getId());
            ap.setKey(fieldKey);
            ap.setName(field.getName());
            ap.setFieldId(field.getId());
            ap.setParentId(apParentId);
            ap.setIndex(form.getItems().size());
            form.getItems().add(ap);
            count++;
        }
        return count;
    }

    /** 分录沿 parentEntityId 上溯到的根实体 id；找不到根时为 null。 */
    private static String rootIdOf(RequirementEntity e, List<RequirementEntity> entities) {
        RequirementEntity current = e;
        // The walk stops after entities.size() + 1 steps, so a parent cycle such as A to B to A
        // ends with null instead of looping.
        for (int depth = 0; current != null && depth <= entities.size(); depth++) {
            if (isRoot(current)) return current.getId();
            String parentId = current.getParentEntityId();
            current = null;
            // The whole list is scanned, so with duplicate ids the last match wins. A parent id
            // not found among the planned entities ends the walk with null.
            for (RequirementEntity c : entities) {
                if (c.getId().equals(parentId)) current = c;
            }
        }
        return null;
    }

    private static String key(String key) {
        // The English locale keeps lower-casing the same on any default locale, so "ITEM" always
        // becomes "item".
        return key == null ? null : key.trim().toLowerCase(Locale.ENGLISH);
    }

    /** 登记单据所在的应用与功能分组。 */
    private static void placeInUnit(String formId, String bizAppId, String bizUnitId) {
        // The relation row is looked up by form id and reused when found, so placing the same form
        // again updates its app and group instead of adding a second row.
        DynamicObject rel = BusinessDataServiceHelper.loadSingle("bos_devportal_unitrelform", "id,form,bizapp,bizunit",
                new QFilter[]{new QFilter("form", "=", formId)});
        if (rel == null) {
            rel = BusinessDataServiceHelper.newDynamicObject("bos_devportal_unitrelform");
            rel.set("id", DBServiceHelper.genStringId());
            rel.set("form", formId);
        }
        rel.set("bizapp", bizAppId);
        rel.set("bizunit", bizUnitId);
        SaveServiceHelper.save(new DynamicObject[]{rel});
    }
}
