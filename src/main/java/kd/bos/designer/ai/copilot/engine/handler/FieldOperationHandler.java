/*
 * Applies field-level edits (add, property change, summary, UI change, remove and move) directly
 * to a designer's EntityMetadata and its paired FormMetadata. Adding checks the candidate with
 * FieldValidation, builds the field through FieldCreatorRegistry from the op's value map and lays
 * out its form control: a FieldAp in the header panel for a main-entity field, an EntryFieldAp in
 * the entry's control for an entry field. The parent entity comes from the target's parentScope,
 * given as an entity key (exact, then with the ISV prefix stripped) or, as undo ops carry it, as
 * the entity's id. Removing drops the field with its form control and list columns. Property
 * changes ignore the identity keys that undo ops send back with a whole snapshot map.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.model.dto.RequirementField;
import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.FieldBuildContext;
import kd.bos.designer.ai.service.FieldCreatorRegistry;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * MetaOp 字段级操作处理器，负责处理：
 * - add_field（新增字段及其表单控件）
 * - 字段属性 / 汇总 / 界面属性修改
 * - remove_field（删除字段、控件及列表列）
 * - move（移动字段）
 */
public class FieldOperationHandler {

    /**
     * Logs at warning level when a change is skipped or a property is not supported, and at info
     * level for each applied add and remove.
     */
    private static final Logger log = Logger.getLogger(FieldOperationHandler.class.getName());

    /** ResManager.loadKDString 的 packageName 参数 */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /** 快照中标识元素本身的键：撤销操作整表回写时忽略 */
    private static final Set<String> IDENTITY_KEYS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("id", "key", "type", "nodeType", "parentId", "fieldType")));

    private final ObjectMapper objectMapper;

    public FieldOperationHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    // ==================== add_field ====================

    /**
     * 应用 add_field：在父实体下新增字段，并在表头面板（主实体字段）或分录控件（分录字段）中新增控件。
     * <p>
     * value：{name, fieldType, columnName, mustInput, basedataNumber, comboValues, flexType,
     * refBaseFieldId | refBaseFieldKey}；撤销操作的快照形状（id, key, name, parentId, type, nodeType,
     * mustInput, columnName, fieldType）同样可用，其中的 id 沿用。extra.afterField / extra.index 决定位置。
     */
    @SuppressWarnings("unchecked")
    public void applyAddField(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        // A value that is not a map, including null, is treated as an empty map. The lookups below
        // then find nothing and the defaults apply: a text field type, column names derived from
        // the key, and the key as the display name.
        Map<String, Object> def = op.getValue() instanceof Map
                ? (Map<String, Object>) op.getValue() : Collections.<String, Object>emptyMap();
        String fieldKey = op.getTarget().getValue();
        // This runs before validation and before any change. A parentScope that matches no entity
        // throws here. An empty or null scope falls back to the main entity.
        Entity<?, ?> parent = resolveParentEntity(op.getTarget().getParentScope(), entityMeta);
        String fieldType = MetaOpsUtils.optStr(def, "fieldType");
        // A missing fieldType means a text field. The same name goes to validation and to
        // FieldDataType.valueOf below.
        if (fieldType == null) fieldType = FieldDataType.TextField.name();
        String columnName = MetaOpsUtils.optStr(def, "columnName");

        // The check runs before anything is added, so a rejected candidate leaves both the entity
        // and the form metadata unchanged.
        ControlValidation.ValidationResult check = FieldValidation.canAddField(
                entityMeta, formMeta, fieldKey, fieldType, columnName, parent.getKey());
        if (!check.isAllowed()) {
            throw new RuntimeException(String.format(ResManager.loadKDString("字段校验失败: %1$s",
                    "FieldOperationHandler_0", BOS_DESIGNER_AI), check.getReason()));
        }

        // The registry builds the typed field (scale, length, combo items, base data id) from a
        // requirement-style definition made of the same value map.
        RequirementField rf = new RequirementField();
        rf.setBasedataNumber(MetaOpsUtils.optStr(def, "basedataNumber"));
        if (def.get("comboValues") instanceof List) rf.setComboValues((List<Object>) def.get("comboValues"));
        String name = MetaOpsUtils.optStr(def, "name");
        String id = MetaOpsUtils.optStr(def, "id");
        // An id carried by an undo snapshot is reused only while no field already holds it. A
        // missing or already used id gets a fresh generated id, so this path never adds a second
        // field with the same id.
        if (id == null || MetaOpsUtils.findEntityFieldById(entityMeta, id) != null) id = DBServiceHelper.genStringId();
        // Without a columnName, both column-name arguments are derived from the key: key "amount"
        // gives "famount" and "famountid". With a columnName, both arguments get that same value.
        // A missing name falls back to the key.
        FieldBuildContext ctx = new FieldBuildContext(fieldKey,
                columnName != null ? columnName : "f" + fieldKey,
                columnName != null ? columnName : "f" + fieldKey + "id",
                id, new LocaleString(name != null ? name : fieldKey),
                MetaOpsUtils.parseBoolean(def.get("mustInput"), false), parent.getId(), rf);
        // valueOf throws IllegalArgumentException for a fieldType string that names no
        // FieldDataType constant.
        Field<?> field = FieldCreatorRegistry.create(FieldDataType.valueOf(fieldType), ctx);
        // flexType is set only when one can be parsed from the value map. refBaseFieldId is always
        // set from the map, using refBaseFieldId or refBaseFieldKey resolved within the parent
        // entity.
        if (field instanceof FlexField) {
            Integer flexType = MetaOpsUtils.parseFlexTypeFromDef(def);
            if (flexType != null) ((FlexField) field).setFlexType(flexType);
            ((FlexField) field).setRefBaseFieldId(
                    MetaOpsUtils.resolveFlexRefBaseFieldId(def, entityMeta, parent.getId()));
        }
        // The entity field is added before its control is built, so the early return below still
        // leaves the field in the entity metadata.
        entityMeta.getItems().add(field);

        // 表单控件：主实体字段 → 表头面板 FieldAp；分录字段 → 分录控件下 EntryFieldAp
        boolean entryField = !MetaOpsUtils.isMainEntityField(parent.getId(), entityMeta);
        // A field is an entry field when its parent is not the main entity. Its control then sits
        // in the container whose id equals the entry entity's id. A main-entity field's control
        // goes to the header panel.
        String apParentId = entryField ? parent.getId() : MetaOpsUtils.findHeaderPanelId(formMeta);
        // Only entry controls are checked for an existing parent container. If the entry has no
        // container on the form, the field stays in the entity without any form control.
        if (entryField && MetaOpsUtils.findContainerByPanelId(formMeta, apParentId) == null) {
            log.warning("[FieldOperationHandler] applyAddField: 未找到分录控件 id=" + apParentId + "，仅新增实体字段");
            return;
        }
        // The control takes the field's id and key, and fieldId links it back to the field.
        // applyRemoveField finds the control through that fieldId or key.
        FieldAp ap = entryField ? new EntryFieldAp() : new FieldAp();
        ap.setId(field.getId());
        ap.setKey(fieldKey);
        ap.setName(field.getName());
        ap.setFieldId(field.getId());
        ap.setParentId(apParentId);
        // The control is first added to the form's item list. insertIntoParentAtIndex then
        // positions it inside its parent. placement counts siblings without this control, and -1
        // means the end.
        formMeta.getItems().add(ap);
        MetaOpsUtils.insertIntoParentAtIndex(formMeta, apParentId, ap, placement(formMeta, op.getExtra(), apParentId, ap));
        log.info("[FieldOperationHandler] applyAddField: key=" + fieldKey + ", type=" + fieldType
                + ", parent=" + parent.getKey() + ", control=" + ap.getClass().getSimpleName());
    }

    // ==================== modify ====================

    /**
     * 修改实体元素（字段或实体）的属性：name、mustInput、columnName/fieldName、tableName、
     * maxLength、scale。标识键（id/key/type/nodeType/parentId/fieldType）忽略。
     */
    public void applyEntityPropertyChange(EntityItem<?> item, String path, Object value) {
        // Identity keys are ignored silently, so replaying a whole undo snapshot map changes only
        // the editable properties. Unknown paths are logged at the default branch and skipped
        // without throwing.
        if (path == null || IDENTITY_KEYS.contains(path)) return;
        switch (path) {
            case "name":
                item.setName(new LocaleString(String.valueOf(value)));
                return;
            case "mustInput":
                // Each type-guarded case does nothing when the item is not of that type. For
                // example, maxLength sent for a decimal field is silently dropped.
                if (item instanceof Field) ((Field<?>) item).setMustInput(MetaOpsUtils.parseBoolean(value, false));
                return;
            case "columnName":
            case "fieldName":
                // columnName and fieldName are two names for the same setter. A null value clears
                // the column name.
                if (item instanceof Field) ((Field<?>) item).setFieldName(value != null ? String.valueOf(value) : null);
                return;
            case "tableName":
                if (item instanceof Entity) ((Entity<?, ?>) item).setTableName(value != null ? String.valueOf(value) : null);
                return;
            case "maxLength":
                // 0 is the fallback that parseInt receives. scale below uses the same fallback.
                if (item instanceof TextField) ((TextField) item).setMaxLength(MetaOpsUtils.parseInt(value, 0));
                return;
            case "scale":
                if (item instanceof DecimalField) ((DecimalField) item).setScale(MetaOpsUtils.parseInt(value, 0));
                return;
            default:
                log.warning("[FieldOperationHandler] applyEntityPropertyChange: 不支持的属性 '" + path
                        + "'，key=" + item.getKey());
        }
    }

    /**
     * 设置字段表单控件（分录字段 EntryFieldAp）的汇总方式。
     */
    public void applyFormFieldSummary(FormMetadata formMeta, String fieldKey, int summaryType) {
        // A missing control gives null, which also fails the instanceof test. An unknown key
        // therefore throws the same "not an entry field" error.
        FieldAp ap = findFieldAp(formMeta, fieldKey);
        if (!(ap instanceof EntryFieldAp)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("字段 %1$s 不是分录字段，不能设置汇总方式",
                    "FieldOperationHandler_1", BOS_DESIGNER_AI), fieldKey));
        }
        ((EntryFieldAp) ap).setSummaryType(summaryType);
    }

    /**
     * 修改字段控件的界面属性：name、visible、lock、width、height、labelWidth、labelDirection、
     * showTitle、fieldStyle、backColor、foreColor。path 为 null 且 value 为 Map 时批量修改。
     */
    @SuppressWarnings("unchecked")
    public void applyFormFieldUIUpdate(FormMetadata formMeta, String fieldKey, String path, Object value) {
        FieldAp ap = findFieldAp(formMeta, fieldKey);
        if (ap == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到字段控件 key=%1$s",
                    "FieldOperationHandler_2", BOS_DESIGNER_AI), fieldKey));
        }
        // A batch calls this method once for each entry, so every key goes through the switch
        // below. Identity keys are not filtered on this path and end in the unsupported-property
        // warning.
        if (path == null && value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                applyFormFieldUIUpdate(formMeta, fieldKey, e.getKey(), e.getValue());
            }
            return;
        }
        String text = value != null ? String.valueOf(value) : null;
        // A null path with a non-map value is switched on as "" and lands in the warning branch.
        switch (path == null ? "" : path) {
            case "name": ap.setName(new LocaleString(text)); break;
            case "visible": ap.setVisible(text); break;
            case "lock": ap.setLock(text); break;
            case "width": ap.setWidth(new LocaleString(text)); break;
            case "height": ap.setHeight(new LocaleString(text)); break;
            case "labelWidth": ap.setLabelWidth(new LocaleString(text)); break;
            case "labelDirection": ap.setLabelDirection(text); break;
            // showTitle is the only flag here whose fallback is true.
            case "showTitle": ap.setShowTitle(MetaOpsUtils.parseBoolean(value, true)); break;
            case "fieldStyle": ap.setFieldStyle(MetaOpsUtils.parseInt(value, 0)); break;
            case "backColor": ap.setBackColor(text); break;
            case "foreColor": ap.setForeColor(text); break;
            default:
                log.warning("[FieldOperationHandler] applyFormFieldUIUpdate: 不支持的属性 '" + path + "'，key=" + fieldKey);
        }
    }

    // ==================== remove_field ====================

    /**
     * 删除字段（按 key，可用 parentScope 限定所属实体），同时删除其表单控件与列表列。
     */
    public void applyRemoveField(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        String fieldKey = op.getTarget().getValue();
        String scope = op.getTarget().getParentScope();
        // With a scope, the parent entity is resolved first, and this throws when nothing matches.
        // Without a scope, parentId is null and the field is looked up by key alone.
        String parentId = scope != null && !scope.isEmpty() ? resolveParentEntity(scope, entityMeta).getId() : null;
        String fieldId = MetaOpsUtils.findEntityFieldIdByKeyAndParent(entityMeta, fieldKey, parentId);
        if (fieldId == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到字段 key=%1$s",
                    "FieldOperationHandler_3", BOS_DESIGNER_AI), fieldKey));
        }
        // The field is removed from the entity before its control. A missing control or list
        // column therefore never stops the entity removal.
        entityMeta.getItems().remove(MetaOpsUtils.findEntityFieldById(entityMeta, fieldId));
        // 删除字段控件（FieldAp.fieldId 指向该字段，或 key 相同）
        Iterator<ControlAp<?>> it = formMeta.getItems().iterator();
        // The loop stops at the first FieldAp whose fieldId or extracted key matches, so at most
        // one control is removed.
        while (it.hasNext()) {
            ControlAp<?> item = it.next();
            if (item instanceof FieldAp && (fieldId.equals(((FieldAp) item).getFieldId())
                    || fieldKey.equals(MetaOpsUtils.extractFieldApKey(item)))) {
                it.remove();
                break;
            }
        }
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        // List columns are matched by listFieldId against the field key, not its id. Every
        // matching column is removed. A form without list metadata skips this step.
        if (listMeta != null) {
            listMeta.getItems().removeIf(item -> item instanceof ListColumnAp
                    && fieldKey.equals(((ListColumnAp) item).getListFieldId()));
        }
        log.info("[FieldOperationHandler] applyRemoveField: key=" + fieldKey + ", id=" + fieldId);
    }

    // ==================== move ====================

    /**
     * 移动字段：extra.destination 为目标实体 key（换父实体时控件随之移到目标实体的位置），
     * extra.afterField / extra.index 决定在父实体与控件容器内的位置。
     */
    public void applyMoveField(MetaOp op, EntityMetadata entityMeta, FormMetadata formMeta) {
        String fieldKey = op.getTarget().getValue();
        Map<String, Object> extra = op.getExtra() != null ? op.getExtra() : Collections.<String, Object>emptyMap();
        // The field is found by key in any entity, with no parent restriction. A missing field
        // throws before anything is changed.
        Field<?> field = MetaOpsUtils.findEntityFieldById(entityMeta,
                MetaOpsUtils.findEntityFieldIdByKeyAndParent(entityMeta, fieldKey, null));
        if (field == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到字段 key=%1$s",
                    "FieldOperationHandler_3", BOS_DESIGNER_AI), fieldKey));
        }
        // The control may be null. The field is then reordered in the entity only.
        FieldAp ap = findFieldAp(formMeta, fieldKey);
        String destination = MetaOpsUtils.optStr(extra, "destination");
        if (destination != null) {
            Entity<?, ?> dest = resolveParentEntity(destination, entityMeta);
            // The field is re-parented only when the destination differs from its current parent.
            // Moving within the same entity keeps the existing control.
            if (!dest.getId().equals(field.getParentId())) {
                field.setParentId(dest.getId());
                if (ap != null) {
                    // The control type follows the owner: a header FieldAp or an entry EntryFieldAp.
                    boolean entryField = !MetaOpsUtils.isMainEntityField(dest.getId(), entityMeta);
                    // The old control is replaced because its class must match the new owner. Its
                    // id, key, fieldId and display properties are copied. summaryType carries over
                    // only between two entry controls.
                    formMeta.getItems().remove(ap);
                    FieldAp moved = entryField ? new EntryFieldAp() : new FieldAp();
                    moved.setId(ap.getId());
                    moved.setKey(ap.getKey());
                    moved.setName(ap.getName());
                    moved.setFieldId(ap.getFieldId());
                    moved.setVisible(ap.getVisible());
                    moved.setLock(ap.getLock());
                    moved.setWidth(ap.getWidth());
                    moved.setHeight(ap.getHeight());
                    moved.setLabelWidth(ap.getLabelWidth());
                    moved.setLabelDirection(ap.getLabelDirection());
                    moved.setShowTitle(ap.isShowTitle());
                    moved.setFieldStyle(ap.getFieldStyle());
                    moved.setBackColor(ap.getBackColor());
                    moved.setForeColor(ap.getForeColor());
                    if (ap instanceof EntryFieldAp && moved instanceof EntryFieldAp) {
                        ((EntryFieldAp) moved).setSummaryType(((EntryFieldAp) ap).getSummaryType());
                    }
                    // The new parent is the destination entry's container for an entry field, or
                    // the header panel for a main-entity field.
                    moved.setParentId(entryField ? dest.getId() : MetaOpsUtils.findHeaderPanelId(formMeta));
                    formMeta.getItems().add(moved);
                    ap = moved;
                }
            }
        }
        // 实体内顺序：移到 afterField 之后，或 index 处，否则末尾
        entityMeta.getItems().remove(field);
        int pos = entityMeta.getItems().size();
        String afterKey = MetaOpsUtils.resolveAfterKey(extra);
        List<EntityItem<?>> items = entityMeta.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (afterKey != null && afterKey.equals(items.get(i).getKey())
                    && field.getParentId().equals(items.get(i).getParentId())) {
                pos = i + 1;
            }
        }
        entityMeta.getItems().add(pos, field);
        // Called after the item list is reordered and before the owner is looked up by id. The
        // owner's items are then renumbered to match the new order.
        entityMeta.createIndex(true);
        Entity<?, ?> owner = MetaOpsUtils.findParentEntity(field.getParentId(), entityMeta);
        if (owner != null) MetaOpsUtils.renumberEntityItems(owner.getItems());
        // The control is repositioned inside its parent, which is the new one after a re-parent,
        // using afterField or index from extra.
        if (ap != null) {
            MetaOpsUtils.insertIntoParentAtIndex(formMeta, ap.getParentId(), ap, placement(formMeta, extra, ap.getParentId(), ap));
        }
    }

    // ==================== 辅助方法 ====================

    /**
     * 将 parentScope 解析为实体：按 key 精确匹配，再剥离 ISV 前缀匹配，再按 id 匹配；
     * 为空时取主实体。找不到时报错。
     */
    private Entity<?, ?> resolveParentEntity(String scope, EntityMetadata entityMeta) {
        // An empty scope always means the main entity. A metadata object without one throws
        // instead of returning null.
        if (scope == null || scope.isEmpty()) {
            MainEntity root = entityMeta.getRootEntity();
            if (root == null) {
                throw new RuntimeException(ResManager.loadKDString("EntityMetadata 中找不到 MainEntity，无法确定字段的 parentId",
                        "FieldOperationHandler_4", BOS_DESIGNER_AI));
            }
            return root;
        }
        // An exact key match returns at once, even when a stripped-prefix match appears earlier in
        // the list. Only the first stripped match is kept, as a fallback. Matching by id comes
        // last.
        String suffix = MetaOpsUtils.stripIsvPrefix(scope);
        Entity<?, ?> stripped = null;
        for (EntityItem<?> item : entityMeta.getItems()) {
            if (!(item instanceof Entity)) continue;
            if (scope.equals(item.getKey())) return (Entity<?, ?>) item;
            if (stripped == null && item.getKey() != null && suffix.equals(MetaOpsUtils.stripIsvPrefix(item.getKey()))) {
                stripped = (Entity<?, ?>) item;
            }
        }
        if (stripped != null) return stripped;
        Entity<?, ?> byId = MetaOpsUtils.findParentEntity(scope, entityMeta);
        if (byId != null) return byId;
        throw new RuntimeException(String.format(ResManager.loadKDString("parentScope '%1$s' 在 EntityMetadata 中未找到匹配的实体",
                "FieldOperationHandler_5", BOS_DESIGNER_AI), scope));
    }

    /** 按 key 查找字段控件（FieldAp / EntryFieldAp）。 */
    private static FieldAp findFieldAp(FormMetadata formMeta, String fieldKey) {
        // Returns the first item whose extracted field-control key equals fieldKey. A null key or
        // no match returns null.
        for (ControlAp<?> item : formMeta.getItems()) {
            if (fieldKey != null && fieldKey.equals(MetaOpsUtils.extractFieldApKey(item))) return (FieldAp) item;
        }
        return null;
    }

    /**
     * 控件在父容器内的插入下标：extra.afterField 对应的兄弟控件之后，否则 extra.index，否则 -1（末尾）。
     * 下标按除 moving 之外的兄弟控件计算。
     */
    private static int placement(FormMetadata formMeta, Map<String, Object> extra, String parentId, ControlAp<?> moving) {
        // afterField takes priority over index. The moving control is left out of the siblings, so
        // a sibling's position counts only the others. For example, siblings [A, X, B] with X
        // moving after B become [A, B], B is at 1, and the result is 2. If afterField matches no
        // sibling or the container is missing, extra.index applies, and -1 means the end.
        String afterKey = MetaOpsUtils.resolveAfterKey(extra);
        ContainerAp<?> parent = MetaOpsUtils.findContainerByPanelId(formMeta, parentId);
        if (afterKey != null && parent != null) {
            formMeta.createIndex(true);
            List<ControlAp<?>> siblings = new ArrayList<>(parent.getItems());
            siblings.remove(moving);
            for (int i = 0; i < siblings.size(); i++) {
                if (afterKey.equals(siblings.get(i).getKey())) return i + 1;
            }
        }
        return extra != null ? MetaOpsUtils.parseInt(extra.get("index"), -1) : -1;
    }
}
