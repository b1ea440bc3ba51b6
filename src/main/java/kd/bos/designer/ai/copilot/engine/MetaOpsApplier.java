/*
 * Applies a batch of MetaOp edits to one form's stored entity and form metadata, then reports the
 * schema before and after along with the ops that reverse the change. apply splits the batch. Each
 * createModel op builds a new entity/form pair in applyCreateModel and saves it in its own
 * transaction handle. All other ops run against freshly read metadata inside a single transaction
 * and are saved together. applyOp sends each op to applyAdd, applyUpdate, applyRemove or
 * applyMoveDispatch, which pick a handler from the target's tree type and element type; mobile
 * tree types are first redirected to a mobile form by resolveMobileFormMeta. Every exception
 * raised in apply is logged and returned as a failure result instead of being thrown.
 */
package kd.bos.designer.ai.copilot.engine;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.ai.copilot.engine.handler.EntityOperationHandler;
import kd.bos.designer.ai.copilot.engine.handler.FieldOperationHandler;
import kd.bos.designer.ai.copilot.engine.handler.FilterColumnHandler;
import kd.bos.designer.ai.copilot.engine.handler.FormControlHandler;
import kd.bos.designer.ai.copilot.engine.handler.ListButtonHandler;
import kd.bos.designer.ai.copilot.engine.handler.ListColumnHandler;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.copilot.service.ReverseOpsGenerator;
import kd.bos.designer.ai.copilot.service.SchemaContextBuilder;
import kd.bos.designer.ai.service.FieldCreatorRegistry;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.MobileFormAp;
import kd.bos.metadata.form.MobileUserGuideFormAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * MetaOps 批量执行器
 * 
 * <p>将 MetaOp 序列应用到表单元数据上：</p>
 * <ol>
 *   <li>读取当前表单元数据（Entity + Form）</li>
 *   <li>序列化为 schema JSON（用于对比和反向操作生成）</li>
 *   <li>逐条应用 MetaOp 到元数据对象</li>
 *   <li>调用 MetadataWriter.save(false) 落库</li>
 *   <li>重建运行时元数据</li>
 *   <li>再次序列化为 schema JSON</li>
 * </ol>
 * <p>所有结构化变更（含 modify）均直接落库。</p>
 * 
 */
public class MetaOpsApplier {

    private static final Logger LOG = Logger.getLogger(MetaOpsApplier.class.getName());

    /**
     * Resource project name passed to every ResManager.loadKDString lookup in this class, so
     * localized messages resolve from one bundle.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /**
     * Serializes entity and form metadata into the schema JSON snapshots taken before and after
     * the modify pass.
     */
    private final SchemaContextBuilder schemaBuilder;
    /**
     * Diffs the before and after JSON snapshots to produce the reverse op list returned by apply.
     */
    private final ReverseOpsGenerator reverseGenerator;
    /**
     * The same mapper instance is shared with every handler that takes one, so all of them parse
     * op values the same way.
     */
    private final ObjectMapper objectMapper;

    // 领域逻辑处理器
    private final FieldOperationHandler fieldHandler;
    private final EntityOperationHandler entityHandler;
    private final FormControlHandler formControlHandler;
    private final ListColumnHandler listColumnHandler;
    private final FilterColumnHandler filterColumnHandler;
    private final ListButtonHandler listButtonHandler;

    /**
     * 构造函数
     * 
     * @param schemaBuilder 上下文构建器
     * @param reverseGenerator 反向操作生成器
     * @param objectMapper JSON 解析器
     */
    public MetaOpsApplier(SchemaContextBuilder schemaBuilder, ReverseOpsGenerator reverseGenerator,
                          ObjectMapper objectMapper) {
        this.schemaBuilder = schemaBuilder;
        this.reverseGenerator = reverseGenerator;
        this.objectMapper = objectMapper;

        // Handlers are built once per applier and reused by every apply call on this instance.
        this.fieldHandler = new FieldOperationHandler(objectMapper);
        this.entityHandler = new EntityOperationHandler(objectMapper);
        this.formControlHandler = new FormControlHandler(objectMapper);
        this.listColumnHandler = new ListColumnHandler(objectMapper);
        this.filterColumnHandler = new FilterColumnHandler(objectMapper);
        // The list button handler receives the form control handler instead of the mapper, so list
        // button work runs through that same control handler instance.
        this.listButtonHandler = new ListButtonHandler(formControlHandler);
    }

    /**
     * 应用 MetaOps 到元数据并落库
     * 
     * @param ops MetaOp 列表
     * @param ctx 会话上下文（包含 formId）
     * @return 应用结果（包含 before/after schema 和反向操作列表）
     */
    public MetaOpsResult.ApplyResult apply(List<MetaOp> ops, SessionContext ctx) {
        // This single formId drives every read, the save and the runtime rebuild, and it also
        // appears in the failure log.
        String formId = ctx.getFormId();

        // Every exception in this block ends in the catch at the bottom, including the
        // RuntimeExceptions thrown here and those thrown by handlers, and becomes
        // ApplyResult.failure; nothing is rethrown to the caller.
        try {
            // 1. 分离 createModel 操作（独立处理，不需要 formMeta 上下文）
            List<MetaOp> createModelOps = new ArrayList<>();
            List<MetaOp> modifyOps = new ArrayList<>();
            // Each group keeps its original order, while createModel ops anywhere in the list run
            // before all other ops. Example: [add, createModel, modify] runs createModel first,
            // then add, then modify.
            for (MetaOp op : ops) {
                if (op.getOp() == MetaOp.OpType.createModel) {
                    createModelOps.add(op);
                } else {
                    modifyOps.add(op);
                }
            }

            // 2. 执行 createModel（独立事务，先于 modify 操作执行）
            for (MetaOp op : createModelOps) {
                // Each createModel finishes its own save before the modify transaction opens, so
                // markRollback in the modify pass acts only on that pass's handle. If one
                // createModel throws, the remaining createModel ops and the whole modify pass are
                // skipped.
                applyCreateModel(op, ctx);
            }

            // 3. 如果只有 createModel 操作，直接返回（无需后续 modify 流程）
            if (modifyOps.isEmpty()) {
                // Also reached for an empty ops list. Both schemas are "{}" and there are no
                // reverse ops, so created models never appear in this result.
                return MetaOpsResult.ApplyResult.success("{}", "{}", new ArrayList<>());
            }

            // 4. 读取当前元数据（applyOp 需要 formMeta 作为上下文）
            EntityMetadata beforeEntity = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            FormMetadata beforeForm = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            String beforeJson = schemaBuilder.toJson(beforeEntity, beforeForm);

            // 5. 在事务中执行 modify 操作
            try (TXHandle h = TX.required()) {
                // These are the objects the ops mutate and the writer saves. They are read again
                // inside the transaction, separately from the snapshot taken above.
                EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
                FormMetadata formMeta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);

                // 如果表单元数据不存在（formId 写错），立即报错而非 NPE
                if (formMeta == null) {
                    throw new RuntimeException(String.format(ResManager.loadKDString(
                            "读取表单元数据失败，formId=%1$s，请确认表单编码已正确注册",
                            "MetaOpsApplier_0", BOS_DESIGNER_AI, new Object[0]),
                            formId));
                }

                // Ops run in list order against the same in-memory objects, so a later op can
                // target an element that an earlier op added. An exception stops the remaining ops
                // and skips the save.
                for (MetaOp op : modifyOps) {
                    applyOp(op, entityMeta, formMeta);
                }

                // Indexes are rebuilt only after all ops have run, and the entity is bound to the
                // form again so the writer sees every handler's additions and removals. The order
                // is entity index, then form index, then bind.
                entityMeta.createIndex(true);
                formMeta.createIndex(true);
                formMeta.bindEntityMetadata(entityMeta);

                // The writer is built for the form's own model type. Form and entity are saved
                // together in one call.
                MetadataWriter writer = new MetadataWriter(formMeta.getModelType());
                Map<String, Object> result = writer.save(Boolean.FALSE, new AbstractMetadata[]{formMeta, entityMeta});

                // Only an exact Boolean.TRUE under "success" counts as success; a missing key or a
                // non-Boolean value also marks rollback and throws with the result's "message".
                if (!Boolean.TRUE.equals(result.get("success"))) {
                    h.markRollback();
                    throw new RuntimeException(String.format(ResManager.loadKDString(
                            "元数据保存失败: %1$s", "MetaOpsApplier_2", BOS_DESIGNER_AI, new Object[0]),
                            result.get("message")));
                }
            }

            // 6. 事务外通过 MetadataDao 重建运行时元数据
            MetadataDao.rebuildRuntimeMetaById(formId);

            // 7. 读取应用后的状态
            EntityMetadata afterEntity = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            FormMetadata afterForm = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
            String afterJson = schemaBuilder.toJson(afterEntity, afterForm);

            // 8. 生成反向操作（不含 createModel）
            List<MetaOp> reverseOps = reverseGenerator.generate(beforeJson, afterJson);

            return MetaOpsResult.ApplyResult.success(beforeJson, afterJson, reverseOps);

        } catch (Exception e) {
            // The full stack trace goes only to the log; the result carries just the message,
            // which is null for exceptions created without one.
            LOG.log(Level.SEVERE, "[MetaOpsApplier] Apply failed for formId=" + formId, e);
            return MetaOpsResult.ApplyResult.failure(e.getMessage());
        }
    }

    /**
     * 应用 createModel 操作 — 从领域定义创建完整的新模型
     * <p>
     * createModel 是自包含操作，不需要 formMeta 上下文，独立完成：
     * <ol>
     *   <li>创建 EntityMetadata（含指定字段）</li>
     *   <li>创建 FormMetadata（BillFormModel/BaseFormModel）</li>
     *   <li>从字段创建 FormAp 映射</li>
     *   <li>调用 MetadataWriter.save(false) 落库</li>
     * </ol>
     * value 格式：
     * <pre>
     * {
     *   "key": "mk_new_order",
     *   "name": "新采购订单",
     *   "modelType": "bill",
     *   "isv": "kd",
     *   "bizAppId": "scm",
     *   "tableName": "tk_new_order",
     *   "fields": [
     *     {"key": "f_name", "name": "名称", "columnName": "f_name", "fieldType": "TextField", "mustInput": true},
     *     {"key": "f_qty", "name": "数量", "columnName": "f_qty", "fieldType": "DecimalField"}
     *   ]
     * }
     * </pre>
     * 
     * @param op createModel 操作
     * @param ctx 会话上下文（当 value 中未指定 bizAppId 时回退）
     */
    @SuppressWarnings("unchecked")
    private void applyCreateModel(MetaOp op, SessionContext ctx) {
        // Unchecked cast. A value that is not a Map throws ClassCastException, and apply reports
        // it as a failure.
        Map<String, Object> def = (Map<String, Object>) op.getValue();
        if (def == null) {
            throw new RuntimeException(ResManager.loadKDString(
                    "createModel 缺少 value 定义", "MetaOpsApplier_3", BOS_DESIGNER_AI, new Object[0]));
        }

        // "key" has no default, so a missing key becomes the text "null" through String.valueOf.
        // When "name" is absent it falls back to that key.
        String key = String.valueOf(def.get("key"));
        String name = String.valueOf(def.getOrDefault("name", key));
        String modelTypeStr = String.valueOf(def.getOrDefault("modelType", "bill"));
        // The fallbacks apply only when the key is absent. A key that is present with a null value
        // becomes the text "null"; for example, {"bizAppId": null} yields "null" rather than the
        // session's bizAppId.
        String isv = def.containsKey("isv") ? String.valueOf(def.get("isv")) : ISVService.getISVInfo().getId();
        String bizAppId = def.containsKey("bizAppId") ? String.valueOf(def.get("bizAppId")) : ctx.getBizAppId();
        // A non-String tableName throws ClassCastException here, before the empty check below.
        String tableName = (String) def.get("tableName");
        
        if (tableName == null || tableName.isEmpty()) {
            throw new RuntimeException(
                    "[MetaOpsApplier] createModel '" + key + "': tableName is required but missing.");
        }
        
        // "fields" is optional. Without it the model gets only its root entity, plus the two
        // system fields when it is a bill.
        List<Map<String, Object>> fieldDefs = def.containsKey("fields") 
                ? (List<Map<String, Object>>) def.get("fields") : new ArrayList<>();

        // 确定 modelType
        boolean isBill = !"base".equalsIgnoreCase(modelTypeStr) && !"BaseFormModel".equalsIgnoreCase(modelTypeStr);
        String domainModelType = isBill ? "BillFormModel" : "BaseFormModel";

        // One generated id ties the model together. It is the id of both metadata objects, the
        // root entity and the root form ap, and it is the parent id of every field and FieldAp.
        String formId = DBServiceHelper.genStringId();

        // ---- 1. 创建 EntityMetadata ----
        EntityMetadata entityMeta = new EntityMetadata();
        entityMeta.setId(formId);
        entityMeta.setModelType(domainModelType);
        if (bizAppId != null) entityMeta.setBizappId(bizAppId);
        entityMeta.setIsv(isv);
        entityMeta.setEnableGlobalExtLimits(true);

        // 根实体
        if (isBill) {
            // A bill root is followed by two system fields, billno and billstatus, on columns
            // fbillno and fbillstatus; a base root gets neither.
            BillEntity rootEntity = new BillEntity();
            rootEntity.setId(formId);
            rootEntity.setKey(key);
            rootEntity.setName(new LocaleString(name));
            rootEntity.setTableName(tableName);
            entityMeta.getItems().add(rootEntity);

            entityMeta.getItems().add(MetaOpsUtils.makeSysField(
                    new BillNoField(), formId, "billno",
                    ResManager.loadKDString("单据编号", "MetaOpsApplier_13", BOS_DESIGNER_AI, new Object[0]),
                    "fbillno"));

            entityMeta.getItems().add(MetaOpsUtils.makeSysField(
                    new BillStatusField(), formId, "billstatus",
                    ResManager.loadKDString("单据状态", "MetaOpsApplier_14", BOS_DESIGNER_AI, new Object[0]),
                    "fbillstatus"));
        } else {
            BaseEntity rootEntity = new BaseEntity();
            rootEntity.setId(formId);
            rootEntity.setKey(key);
            rootEntity.setName(new LocaleString(name));
            rootEntity.setTableName(tableName);
            entityMeta.getItems().add(rootEntity);
        }

        // 创建字段
        for (Map<String, Object> fd : fieldDefs) {
            // Field key, name and type follow the same defaults as the model: a missing key
            // becomes "null", the name falls back to the key, and the type falls back to
            // TextField.
            String fKey = String.valueOf(fd.get("key"));
            String fName = String.valueOf(fd.getOrDefault("name", fKey));
            String fType = String.valueOf(fd.getOrDefault("fieldType", "TextField"));
            String colName = (String) fd.get("columnName");
            
            if (colName == null || colName.isEmpty()) {
                throw new RuntimeException(
                        "[MetaOpsApplier] createModel field '" + fKey + "': columnName is required but missing.");
            }
            
            // Only a real Boolean true sets mustInput; the string "true" leaves the field
            // optional.
            boolean mustInput = Boolean.TRUE.equals(fd.get("mustInput"));

            String fId = DBServiceHelper.genStringId();
            // The bare field is created from the fieldType name. Every field gets a fresh id and
            // is parented to the root entity, so all defined fields land on the header.
            Field<?> field = FieldCreatorRegistry.createBare(fType);
            field.setId(fId);
            field.setKey(fKey);
            field.setName(new LocaleString(fName));
            field.setFieldName(colName);
            field.setParentId(formId);
            if (mustInput) field.setMustInput(true);

            entityMeta.getItems().add(field);
        }

        // The entity index is built once all items are present, before FormAps are mapped from
        // those items.
        entityMeta.createIndex(true);

        // ---- 2. 创建 FormMetadata ----
        FormMetadata formMeta = new FormMetadata();
        formMeta.setId(formId);
        formMeta.setModelType(domainModelType);
        formMeta.setKey(key);
        formMeta.setName(new LocaleString(name));
        if (bizAppId != null) formMeta.setBizappId(bizAppId);
        formMeta.setIsv(isv);
        formMeta.setEntityId(formId);
        formMeta.setEnableGlobalExtLimits(true);

        // 根 FormAp
        if (isBill) {
            BillFormAp rootAp = new BillFormAp();
            rootAp.setId(formId);
            rootAp.setKey(key);
            rootAp.setName(new LocaleString(name));
            formMeta.getItems().add(rootAp);
        } else {
            BasedataFormAp rootAp = new BasedataFormAp();
            rootAp.setId(formId);
            rootAp.setKey(key);
            rootAp.setName(new LocaleString(name));
            formMeta.getItems().add(rootAp);
        }

        // 字段 FormAp
        for (Object item : entityMeta.getItems()) {
            if (item instanceof Field) {
                Field<?> f = (Field<?>) item;
                FieldAp fieldAp = new FieldAp();
                fieldAp.setId(f.getId());
                fieldAp.setKey(f.getKey());
                fieldAp.setFieldId(f.getId());
                fieldAp.setName(f.getName());
                fieldAp.setParentId(formId);
                formMeta.getItems().add(fieldAp);
            }
        }

        // Same order as in the modify pass: build the form index first, then bind the entity.
        formMeta.createIndex(true);
        formMeta.bindEntityMetadata(entityMeta);

        // ---- 3. 落库 ----
        try (TXHandle h = TX.required()) {
            MetadataWriter writer = new MetadataWriter(domainModelType);
            Map<String, Object> result = writer.save(Boolean.FALSE, new AbstractMetadata[]{formMeta, entityMeta});
            if (!Boolean.TRUE.equals(result.get("success"))) {
                h.markRollback();
                throw new RuntimeException(String.format(ResManager.loadKDString(
                        "创建模型保存失败: %1$s", "MetaOpsApplier_4", BOS_DESIGNER_AI, new Object[0]), result.get("message")));
            }
        }

        // The generated formId is only logged here; apply's result does not carry it.
        LOG.info("[MetaOpsApplier] createModel 成功: key=" + key + ", formId=" + formId);
    }

    /**
     * 应用单条 MetaOp
     *
     * @param op 单条操作
     * @param entityMeta 实体元数据（mob* 子树下 add/modify/remove 也共用此 entity）
     * @param formMeta PC 表单元数据
     * @throws RuntimeException 当移动端 treeType 在当前 model 类型上不支持时
     */
    private void applyOp(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        // 把 mob* treeType 临时映射为对应移动端表单上的 treeType=form，执行完毕后在 finally 中还原。
        FormMetadata workingForm = formMeta;
        MetaTarget target = op.getTarget();
        // The original tree type is kept so it can be restored afterwards. An op without a target
        // skips the mobile redirect.
        MetaTarget.TreeType originalType = target != null ? target.getTreeType() : null;
        boolean rewritten = false;
        if (target != null && (originalType == MetaTarget.TreeType.mobform
                || originalType == MetaTarget.TreeType.moblist)) {
            // Unsupported mobile combinations throw here, before the target is changed, so no
            // restore is needed in that case.
            workingForm = resolveMobileFormMeta(formMeta, entityMeta, originalType);
            // The op's own target is changed in place so the form-tree branches below route it.
            // The finally block restores it even when a handler throws, leaving the caller's op
            // unchanged.
            target.setTreeType(MetaTarget.TreeType.form);
            rewritten = true;
        }
        try {
            // apply filters createModel out before this point, so it never reaches this switch
            // from apply. Any other unlisted op type is only logged and skipped, not raised as an
            // error.
            switch (op.getOp()) {
                case add:
                    applyAdd(op, entityMeta, workingForm);
                    break;
                case modify:
                    applyUpdate(op, entityMeta, workingForm);
                    break;
                case remove:
                    applyRemove(op, entityMeta, workingForm);
                    break;
                case move:
                    applyMoveDispatch(op, entityMeta, workingForm);
                    break;
                default:
                    LOG.warning("[MetaOpsApplier] Unsupported op type: " + op.getOp());
            }
        } finally {
            if (rewritten) {
                target.setTreeType(originalType);
            }
        }
    }

    /**
     * 把当前 formMeta 解析为 mob* treeType 期望的 FormMetadata：
     * <ul>
     *   <li>MobileBillFormAp / MobileFormAp / MobileUserGuideFormAp：仅支持 treeType=mobform，返回自身；moblist 抛错</li>
     *   <li>MobileListFormAp：独立移动端列表 model，仅支持 treeType=moblist，返回自身；mobform 抛错</li>
     *   <li>BillFormAp：返回 mobMeta/mobListMeta 子树，未启用时抛错</li>
     *   <li>其他 rootAp：抛错</li>
     * </ul>
     *
     * @param formMeta PC FormMetadata
     * @param entityMeta 绑定到子树上的实体元数据（PC 与子树共用一个 entity）
     * @param treeType 原始的 mob* treeType
     */
    private FormMetadata resolveMobileFormMeta(FormMetadata formMeta, EntityMetadata entityMeta,
                                               MetaTarget.TreeType treeType) {
        if (formMeta == null) {
            throw new RuntimeException("resolveMobileFormMeta: formMeta is null");
        }
        // The first item of the form is taken as the root ap; a null or empty item list throws.
        Object rootAp = formMeta.getItems() != null && !formMeta.getItems().isEmpty()
                ? formMeta.getItems().get(0) : null;
        if (rootAp == null) {
            throw new RuntimeException("resolveMobileFormMeta: rootAp not found");
        }

        // Standalone mobile form models are edited directly, so the op runs against formMeta
        // itself.
        if (rootAp instanceof MobileBillFormAp || rootAp instanceof MobileFormAp
                || rootAp instanceof MobileUserGuideFormAp) {
            if (treeType == MetaTarget.TreeType.moblist) {
                throw new RuntimeException(String.format(ResManager.loadKDString(
                        "独立移动表单 model（%1$s）不支持 treeType=moblist，请在独立 MobileListFormAp 表单上操作",
                        "MetaOpsApplier_54", BOS_DESIGNER_AI, new Object[0]), rootAp.getClass().getSimpleName()));
            }
            return formMeta;
        }
        // A standalone mobile list model is also edited directly, but only for moblist.
        if (rootAp instanceof MobileListFormAp) {
            // 独立移动列表 model：仅支持 treeType=moblist
            if (treeType == MetaTarget.TreeType.mobform) {
                throw new RuntimeException(String.format(ResManager.loadKDString(
                        "独立移动列表 model（%1$s）不支持 treeType=mobform，请在独立 MobileBillFormAp/MobileFormAp 表单上操作",
                        "MetaOpsApplier_55", BOS_DESIGNER_AI, new Object[0]), rootAp.getClass().getSimpleName()));
            }
            return formMeta;
        }
        // On a PC bill the mobile designs are nested metadata on the root ap: mobform takes
        // getMobMeta and moblist takes getMobListMeta.
        if (rootAp instanceof BillFormAp) {
            BillFormAp bill = (BillFormAp) rootAp;
            FormMetadata sub = (treeType == MetaTarget.TreeType.mobform)
                    ? bill.getMobMeta()
                    : bill.getMobListMeta();
            if (sub == null) {
                throw new RuntimeException(String.format(ResManager.loadKDString(
                        "该表单未启用 %1$s 视图，请先在 PC 设计器开启移动设计",
                        "MetaOpsApplier_56", BOS_DESIGNER_AI, new Object[0]), treeType.name()));
            }
            // 重建子树索引并绑定实体元数据
            sub.createIndex(true);
            if (entityMeta != null) {
                sub.bindEntityMetadata(entityMeta);
            }
            return sub;
        }
        // Any other kind of root ap cannot host mobile tree types.
        throw new RuntimeException(String.format(ResManager.loadKDString(
                "rootAp %1$s 不支持 treeType=%2$s", "MetaOpsApplier_57", BOS_DESIGNER_AI, new Object[0]),
                rootAp.getClass().getSimpleName(), treeType.name()));
    }

    /**
     * 应用 add 操作（委托给各 Handler）
     */
    private void applyAdd(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        // A null target throws NullPointerException here, and apply reports it as a failure.
        MetaTarget target = op.getTarget();

        // Routing uses the (treeType, elementType) pair. Adds of button, control, tab and widget
        // all go to applyAddControl. An unmatched pair is only logged, so that op changes nothing.
        if (target.getTreeType() == MetaTarget.TreeType.entity 
                && target.getElementType() == MetaTarget.ElementType.field) {
            fieldHandler.applyAddField(op, entityMeta, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.entity 
                && target.getElementType() == MetaTarget.ElementType.entity) {
            entityHandler.applyAddEntity(op, entityMeta, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form 
                && target.getElementType() == MetaTarget.ElementType.button) {
            formControlHandler.applyAddControl(formMeta, op);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.listbutton) {
            listButtonHandler.applyAddListButton(formMeta, op);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.control) {
            formControlHandler.applyAddControl(formMeta, op);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.tab) {
            formControlHandler.applyAddControl(formMeta, op);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.listcolumn) {
            listColumnHandler.applyAddListColumn(formMeta, op);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && (target.getElementType() == MetaTarget.ElementType.commonfiltercolumn
                || target.getElementType() == MetaTarget.ElementType.schemefiltercolumn)) {
            // Filter columns are the only form-tree add that also receives entityMeta.
            filterColumnHandler.applyAddFilterColumn(formMeta, entityMeta, op);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.widget) {
            formControlHandler.applyAddControl(formMeta, op);
        } else {
            LOG.warning("[MetaOpsApplier] applyAdd: unknown target treeType=" + target.getTreeType()
                    + ", elementType=" + target.getElementType());
        }
    }

    /**
     * 应用 modify 操作（委托给各 Handler）
     */
    private void applyUpdate(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        MetaTarget target = op.getTarget();
        // For most element types, the target's value is the key used to find the element being
        // changed.
        String value = target.getValue();
        String path = op.getPath();
        Object newValue = op.getValue();

        // entity + field + summaryType → 解析后委托给 applyFormFieldSummary
        // 注意：必须在通用 entity 分支之前拦截
        if (target.getTreeType() == MetaTarget.TreeType.entity
                && target.getElementType() == MetaTarget.ElementType.field
                && "summaryType".equals(path) && newValue != null) {
            // The summary type is parsed to an int and written to the field's form element, found
            // by key, not to the entity item.
            int summaryVal = MetaOpsUtils.parseSummaryType(String.valueOf(newValue));
            fieldHandler.applyFormFieldSummary(formMeta, value, summaryVal);
        } else if (target.getTreeType() == MetaTarget.TreeType.entity) {
            // 更新 key 匹配的第一个实体元素
            for (EntityItem item : entityMeta.getItems()) {
                // A null target value throws NullPointerException here. Only the first item with a
                // matching key is changed; if none matches, nothing changes in the entity.
                if (value.equals(item.getKey())) {
                    if (path != null) {
                        fieldHandler.applyEntityPropertyChange(item, path, newValue);
                    } else if (newValue instanceof Map) {
                        // path 为 null 且 value 为 Map：批量属性更新
                        @SuppressWarnings("unchecked")
                        Map<String, Object> props = (Map<String, Object>) newValue;
                        Iterator<Map.Entry<String, Object>> it = props.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, Object> entry = it.next();
                            fieldHandler.applyEntityPropertyChange(item, entry.getKey(), entry.getValue());
                        }
                        // 如果批量属性中包含 name，同步更新表单元素名称
                        if (props.containsKey("name") && target.getElementType() == MetaTarget.ElementType.field) {
                            MetaOpsUtils.syncFormItemName(formMeta, value, String.valueOf(props.get("name")));
                        }
                    } else {
                        // path 为 null 且 value 非 Map：无法处理，记录警告
                        LOG.warning("[MetaOpsApplier] applyUpdate: path 为 null 且 value 非 Map，无法更新字段 '" + value + "'");
                    }
                    break;
                }
            }
            // 字段重命名时同步表单元素名称
            if (target.getElementType() == MetaTarget.ElementType.field
                    && "name".equals(path) && newValue != null) {
                MetaOpsUtils.syncFormItemName(formMeta, value, String.valueOf(newValue));
            }
        } else if (target.getTreeType() == MetaTarget.TreeType.form) {
            // Form-tree modify branches pass formMeta, which is the mobile form when applyOp
            // redirected the op. They never touch entityMeta.
            if (target.getElementType() == MetaTarget.ElementType.button) {
                formControlHandler.applyFormButtonPropertyChange(formMeta, value, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.listbutton) {
                listButtonHandler.applyListButtonPropertyChange(formMeta, value, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.field) {
                fieldHandler.applyFormFieldUIUpdate(formMeta, value, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.control) {
                formControlHandler.applyFormControlPropertyChange(formMeta, value, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.widget) {
                formControlHandler.applyFormControlPropertyChange(formMeta, value, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.tab) {
                formControlHandler.applyFormTabPropertyChange(formMeta, value, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.listcolumn) {
                listColumnHandler.applyListColumnPropertyChange(formMeta, value, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.listconfig) {
                // listconfig 不按 value 定位
                listColumnHandler.applyListConfigPropertyChange(formMeta, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.listgridview) {
                listColumnHandler.applyListGridViewPropertyChange(formMeta, path, newValue);
            } else if (target.getElementType() == MetaTarget.ElementType.commonfiltercolumn
                    || target.getElementType() == MetaTarget.ElementType.schemefiltercolumn) {
                filterColumnHandler.applyFilterColumnPropertyChange(formMeta, value, path, newValue);
            } else {
                // 通用 form 元素：仅处理 name 更新
                if ("name".equals(path) && newValue != null) {
                    MetaOpsUtils.syncFormItemName(formMeta, value, String.valueOf(newValue));
                }
            }
        }
    }

    /**
     * 应用 remove 操作（委托给各 Handler）
     */
    private void applyRemove(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        MetaTarget target = op.getTarget();

        // Form-tree pairs are checked first. Entity-tree entity removal has its own branch;
        // everything else, including entity-tree fields and unmatched form element types, falls
        // through to field removal.
        if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.button) {
            formControlHandler.applyRemoveButton(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.listbutton) {
            listButtonHandler.applyRemoveListButton(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.control) {
            formControlHandler.applyRemoveContainer(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.widget) {
            formControlHandler.applyRemoveContainer(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.tab) {
            formControlHandler.applyRemoveTab(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.listcolumn) {
            listColumnHandler.applyRemoveListColumn(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && (target.getElementType() == MetaTarget.ElementType.commonfiltercolumn
                || target.getElementType() == MetaTarget.ElementType.schemefiltercolumn)) {
            filterColumnHandler.applyRemoveFilterColumn(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.entity
                && target.getElementType() == MetaTarget.ElementType.entity) {
            entityHandler.applyRemoveEntity(op, entityMeta, formMeta);
        } else {
            // 默认按字段删除处理
            fieldHandler.applyRemoveField(op, entityMeta, formMeta);
        }
    }

    /**
     * 应用 move 操作—按 (treeType, elementType) 显式 dispatch。
     *
     * <ul>
     *   <li>form + listcolumn：委派 ListColumnHandler</li>
     *   <li>form + control/widget：委派 FormControlHandler</li>
     *   <li>form + button/listbutton/tab：记 warning 并忽略</li>
     *   <li>entity + field：委派 FieldOperationHandler</li>
     *   <li>其他：委派 EntityOperationHandler</li>
     * </ul>
     */
    private void applyMoveDispatch(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        MetaTarget target = op.getTarget();
        // Moves of control and widget share applyMoveContainer. Moves of button, listbutton and
        // tab are logged only. The entity+entity branch and the fallback both end in
        // entityHandler.applyMove, which receives only entityMeta.
        if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.listcolumn) {
            listColumnHandler.applyMoveListColumn(formMeta, op);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.control) {
            formControlHandler.applyMoveContainer(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && target.getElementType() == MetaTarget.ElementType.widget) {
            formControlHandler.applyMoveContainer(op, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.form
                && (target.getElementType() == MetaTarget.ElementType.button
                || target.getElementType() == MetaTarget.ElementType.listbutton
                || target.getElementType() == MetaTarget.ElementType.tab)) {
            // 这些类型的 move 无后端路由，记 warning 并忽略
            LOG.warning("[MetaOpsApplier] form+" + target.getElementType()
                    + "+move 无后端路由，操作被忽略");
        } else if (target.getTreeType() == MetaTarget.TreeType.entity
                && target.getElementType() == MetaTarget.ElementType.field) {
            fieldHandler.applyMoveField(op, entityMeta, formMeta);
        } else if (target.getTreeType() == MetaTarget.TreeType.entity
                && target.getElementType() == MetaTarget.ElementType.entity) {
            entityHandler.applyMove(op, entityMeta);
        } else {
            // 其他 elementType 走 entityHandler 实现
            entityHandler.applyMove(op, entityMeta);
        }
    }

}
