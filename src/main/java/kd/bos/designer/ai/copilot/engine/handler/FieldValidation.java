/*
 * Checks whether a proposed new field or entry can be added to a form's entity metadata, returning
 * a ControlValidation.ValidationResult that is either ok or fail with a localized message. Each
 * public check runs its numbered rules in a fixed order and returns at the first one broken, so
 * the message always reflects the earliest failing rule. The private helpers scan
 * entityMeta.getItems() in a linear pass each time: they find an entity by key (exact match first,
 * then a match with the isv prefix stripped), fall back to the main entity, map a parent id back
 * to a key, and compute nesting depth by following parentId links upward. Everything is static and
 * no state is kept between calls.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.FormMetadata;

/**
 * 字段验证 - 字段/分录新增合法性校验
 *
 * <p>单一职责：仅做"候选操作是否合法"判定。</p>
 */
public class FieldValidation {

    /**
     * Only written at fine level, and only when a check passes.
     */
    private static final Logger LOG = Logger.getLogger("FieldValidation");

    /**
     * Resource project name passed with every message id to ResManager.loadKDString.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    // ==================== 计算/系统字段类型黑名单 ====================

    /** 系统自动字段类型（禁止手动创建） */
    private static final Set<String> SYSTEM_FIELD_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "CreaterField", "ModifierField", "CreateDateField", "ModifyDateField",
                    "PrintTimeField", "PrintUserField", "PrintCountField",
                    "BillNoField", "BillStatusField", "BillTypeField", "MasterIdField"
            )));

    // ==================== 分录类型合法性集合 ====================

    /** 合法的分录实体类型 */
    private static final Set<String> VALID_ENTRY_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "EntryEntity", "SubEntryEntity", "TreeEntryEntity", "TreeSubEntryEntity"
            )));

    /** 子分录类型（必须指定父分录） */
    private static final Set<String> SUB_ENTRY_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "SubEntryEntity", "TreeSubEntryEntity"
            )));

    /** 可作为子分录父实体的类型（一级分录） */
    private static final Set<String> PRIMARY_ENTRY_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "EntryEntity", "TreeEntryEntity"
            )));

    // ==================== 字段校验 ====================

    /**
     * 校验"向表单添加字段"操作的合法性。任意条命中则返回 fail。
     *
     * @param entityMeta 实体元数据
     * @param formMeta   表单元数据
     * @param fieldKey   拟添加的字段 key
     * @param fieldType  字段类型短名（如 "TextField"）
     * @param columnName 数据库列名（可为 null）
     * @param parentEntityKey 目标实体 key（可为 null → 使用主实体）
     * @return ValidationResult
     */
    public static ControlValidation.ValidationResult canAddField(
            EntityMetadata entityMeta,
            FormMetadata formMeta,
            String fieldKey,
            String fieldType,
            String columnName,
            String parentEntityKey) {

        // --- 规则 1: parentEntityKey 不存在 → fail ---
        Entity<?, ?> parentEntity = findParentEntity(entityMeta, parentEntityKey);
        // findParentEntity also returns null when entityMeta or its item list is null, or when no
        // key is given and no MainEntity exists, so this rule also covers missing metadata;
        // "(null)" is printed when no key was supplied.
        if (parentEntity == null) {
            return ControlValidation.ValidationResult.fail(String.format(
                    ResManager.loadKDString("父实体 '%1$s' 在 EntityMetadata 中不存在",
                            "FieldValidation_5", BOS_DESIGNER_AI),
                    parentEntityKey != null ? parentEntityKey : "(null)"));
        }

        // --- 规则 2: fieldType 为计算/系统字段 → fail ---
        if (fieldType != null && SYSTEM_FIELD_TYPES.contains(fieldType)) {
            // Runs before the enum check, so a system type gets this specific message even if
            // FieldDataType also has a constant with that name.
            return ControlValidation.ValidationResult.fail(
                    String.format(ResManager.loadKDString("'%1$s' 是系统字段类型，禁止手动创建",
                            "FieldValidation_3", BOS_DESIGNER_AI), fieldType));
        }

        // --- 规则 3: fieldType 不在 FieldDataType 枚举内 → fail ---
        if (fieldType != null && !fieldType.isEmpty()) {
            // valueOf needs an exact, case-sensitive constant name; a null or empty fieldType
            // skips rules 2 and 3 entirely and passes.
            try {
                FieldDataType.valueOf(fieldType);
            } catch (IllegalArgumentException e) {
                return ControlValidation.ValidationResult.fail(
                        String.format(ResManager.loadKDString("不支持的字段类型: '%1$s'",
                                "FieldValidation_4", BOS_DESIGNER_AI), fieldType));
            }
        }

        // --- 规则 4: fieldKey 在 EntityMetadata 中已存在 → fail ---
        String targetEntityId = parentEntity.getId();
        // Key uniqueness is checked across every field in the metadata, not just the target
        // entity: an existing "qty" in an entry blocks adding "qty" to the main entity. A null or
        // blank fieldKey skips this rule.
        if (fieldKey != null && !fieldKey.trim().isEmpty()) {
            for (EntityItem item : entityMeta.getItems()) {
                if (item instanceof Field && fieldKey.equals(item.getKey())) {
                    String ownerEntityKey = resolveEntityKey(entityMeta, item.getParentId());
                    // resolveEntityKey turns the clashing field's parent id into a readable entity
                    // key for the message.
                    return ControlValidation.ValidationResult.fail(String.format(
                            ResManager.loadKDString(
                                    "字段 key '%1$s' 在表单中已存在（所属实体: '%2$s'）",
                                    "FieldValidation_6", BOS_DESIGNER_AI),
                            fieldKey, ownerEntityKey));
                }
            }
        }

        // --- 规则 5: 同实体下 columnName 重复 → fail ---
        if (columnName != null && !columnName.trim().isEmpty()) {
            for (EntityItem item : entityMeta.getItems()) {
                // Column names only have to be unique within the target entity, matched by parent
                // id, so the same column name in another entity is allowed; the comparison is
                // exact and case-sensitive.
                if (item instanceof Field && item.getParentId().equals(targetEntityId)) {
                    String existingColumnName = ((Field) item).getFieldName();
                    if (columnName.equals(existingColumnName)) {
                        String ownerEntityKey = resolveEntityKey(entityMeta, item.getParentId());
                        return ControlValidation.ValidationResult.fail(String.format(
                                ResManager.loadKDString(
                                        "数据库列名 '%1$s' 在表单中已被字段 '%2$s' 使用（所属实体: '%3$s'）",
                                        "FieldValidation_7", BOS_DESIGNER_AI),
                                columnName, item.getKey(), ownerEntityKey));
                    }
                }
            }
        }

        // Reached only when none of the five rules fired.
        LOG.fine("[FieldValidation] canAddField OK: fieldKey=" + fieldKey
                + ", fieldType=" + fieldType + ", parentEntity=" + parentEntity.getKey());
        return ControlValidation.ValidationResult.ok();
    }

    // ==================== 分录校验 ====================

    /**
     * 校验"向表单添加分录"操作的合法性。任意条命中则返回 fail。
     *
     * @param entityMeta      实体元数据
     * @param formMeta        表单元数据
     * @param entryKey        目标分录 key
     * @param entryType       分录实体类型（EntryEntity / SubEntryEntity / TreeEntryEntity / TreeSubEntryEntity）
     * @param parentEntityKey SubEntryEntity / TreeSubEntryEntity 必填
     * @return ValidationResult
     */
    public static ControlValidation.ValidationResult canAddEntry(
            EntityMetadata entityMeta,
            FormMetadata formMeta,
            String entryKey,
            String entryType,
            String parentEntityKey) {

        // --- 规则 1: entryKey 为空 → fail ---
        if (entryKey == null || entryKey.trim().isEmpty()) {
            // A key made only of whitespace counts as empty.
            return ControlValidation.ValidationResult.fail(
                    ResManager.loadKDString("entryKey 不能为空",
                            "FieldValidation_8", BOS_DESIGNER_AI));
        }

        // --- 规则 2: entryKey 在 EntityMetadata 中已存在 → fail ---
        for (EntityItem item : entityMeta.getItems()) {
            // Only Entity items are compared, and only by exact key; the prefix-stripped matching
            // of findEntityByKey is not used here, and a field with the same key does not block
            // the entry.
            if (item instanceof Entity && entryKey.equals(item.getKey())) {
                return ControlValidation.ValidationResult.fail(
                        String.format(ResManager.loadKDString(
                                        "分录 key '%1$s' 在 EntityMetadata 中已存在",
                                        "FieldValidation_9", BOS_DESIGNER_AI),
                                entryKey));
            }
        }

        // --- 规则 3: entryType 不是合法分录类型 → fail ---
        if (entryType == null || !VALID_ENTRY_TYPES.contains(entryType)) {
            // The allowed list in the message comes from a HashSet, so its order is not fixed.
            return ControlValidation.ValidationResult.fail(
                    String.format(ResManager.loadKDString(
                                    "不支持的分录类型: '%1$s'，合法类型: %2$s",
                                    "FieldValidation_10", BOS_DESIGNER_AI),
                            entryType != null ? entryType : "(null)",
                            VALID_ENTRY_TYPES.toString()));
        }

        // --- 规则 4: SubEntryEntity/TreeSubEntryEntity 的 parentEntityKey 为空 → fail ---
        if (SUB_ENTRY_TYPES.contains(entryType)) {
            // Only sub-entry types need a parent; for EntryEntity and TreeEntryEntity the
            // parentEntityKey is ignored by all later rules.
            if (parentEntityKey == null || parentEntityKey.trim().isEmpty()) {
                return ControlValidation.ValidationResult.fail(
                        String.format(ResManager.loadKDString(
                                        "'%1$s' 必须指定父分录实体（parentEntityKey）",
                                        "FieldValidation_11", BOS_DESIGNER_AI),
                                entryType));
            }

            // --- 规则 5: parentEntityKey 指向不存在的实体 → fail ---
            Entity<?, ?> parentEntity = findEntityByKey(entityMeta, parentEntityKey);
            // The lookup may also succeed through isv-prefix-stripped matching, so a key with or
            // without the prefix can name the same parent.
            if (parentEntity == null) {
                return ControlValidation.ValidationResult.fail(
                        String.format(ResManager.loadKDString(
                                        "父实体 '%1$s' 在 EntityMetadata 中不存在",
                                        "FieldValidation_12", BOS_DESIGNER_AI),
                                parentEntityKey));
            }

            // --- 规则 6: parentEntity 类型非 Entry/TreeEntry → fail ---
            String parentType = parentEntity.getClass().getSimpleName();
            // The parent's type is taken from its runtime class's simple name, so it must be
            // exactly "EntryEntity" or "TreeEntryEntity".
            if (!PRIMARY_ENTRY_TYPES.contains(parentType)) {
                return ControlValidation.ValidationResult.fail(String.format(
                        ResManager.loadKDString(
                                "'%1$s' 的父实体必须是 EntryEntity 或 TreeEntryEntity，当前为 '%2$s' (key='%3$s')",
                                "FieldValidation_13", BOS_DESIGNER_AI),
                        entryType, parentType, parentEntityKey));
            }
        }

        // --- 规则 7: 嵌套层级 > 3 → fail ---
        if (SUB_ENTRY_TYPES.contains(entryType) && parentEntityKey != null) {
            // Only sub-entry types reach this; rules 4 and 5 have already ensured the key is
            // non-blank and resolves, so the same lookup is repeated here.
            Entity<?, ?> parentEntity = findEntityByKey(entityMeta, parentEntityKey);
            if (parentEntity != null) {
                // Example: an EntryEntity whose parent is the MainEntity has depth 2, so a new
                // sub-entry would be at 3 and is allowed; a parent at depth 3 gives 4 > 3 and
                // fails.
                int depth = getEntityDepth(entityMeta, parentEntity);
                // depth 是父实体的深度，拟添加分录的深度 = depth + 1
                if (depth + 1 > 3) {
                    return ControlValidation.ValidationResult.fail(
                            String.format(ResManager.loadKDString(
                                            "嵌套层级超限：最多支持 3 级（Main → Entry → SubEntry），当前父实体 '%1$s' 已在第 %2$s 级",
                                            "FieldValidation_14", BOS_DESIGNER_AI),
                                    parentEntityKey, String.valueOf(depth)));
                }
            }
        }

        // Reached only when every rule applicable to the entry type has passed.
        LOG.fine("[FieldValidation] canAddEntry OK: entryKey=" + entryKey
                + ", entryType=" + entryType + ", parentEntityKey=" + parentEntityKey);
        return ControlValidation.ValidationResult.ok();
    }

    // ==================== 内部方法 ====================

    /**
     * 查找父实体：优先按 parentEntityKey 查找，为空时使用主实体。
     */
    private static Entity<?, ?> findParentEntity(EntityMetadata entityMeta, String parentEntityKey) {
        // A null result here makes canAddField fail its first rule.
        if (entityMeta == null || entityMeta.getItems() == null) {
            return null;
        }
        // A non-blank key goes through findEntityByKey, prefix matching included; otherwise the
        // first MainEntity in item order is used.
        if (parentEntityKey != null && !parentEntityKey.trim().isEmpty()) {
            return findEntityByKey(entityMeta, parentEntityKey);
        }
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof MainEntity) {
                return (Entity<?, ?>) item;
            }
        }
        return null;
    }

    /**
     * 按 key 查找实体。支持 isv 前缀穿透匹配。
     */
    private static Entity<?, ?> findEntityByKey(EntityMetadata entityMeta, String key) {
        // A null key or missing metadata yields null rather than an exception.
        if (entityMeta == null || entityMeta.getItems() == null || key == null) {
            return null;
        }
        // 第一轮：精确匹配
        for (EntityItem item : entityMeta.getItems()) {
            // The exact pass runs first so an entity whose key matches exactly wins over one that
            // matches only after prefix stripping.
            if (item instanceof Entity && key.equals(item.getKey())) {
                return (Entity<?, ?>) item;
            }
        }
        // 第二轮：穿透 isv 前缀匹配
        // key 可能带前缀或不带前缀，需要双向穿透：
        // - key 带前缀（如 ims_tbx_currencyfinder）→ 比较去前缀后的基础名
        // - key 不带前缀（如 tbx_currencyfinder）→ 与每个实体 key 的去前缀后基础名比较
        String keySuffix = MetaOpsUtils.stripIsvPrefix(key);
        // Both sides are stripped before comparing, so prefixed and unprefixed keys match either
        // way; if several entities share the same base name, the first in item order is returned.
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Entity) {
                String itemKey = item.getKey();
                if (itemKey != null && keySuffix.equals(MetaOpsUtils.stripIsvPrefix(itemKey))) {
                    return (Entity<?, ?>) item;
                }
            }
        }
        return null;
    }

    /**
     * 根据父实体 id 反查 key（用于报错信息）。
     */
    private static String resolveEntityKey(EntityMetadata entityMeta, String parentId) {
        // Returns "(unknown)" for a null id, and the raw id itself when no entity has it, so the
        // message always has something to show.
        if (parentId == null) return "(unknown)";
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Entity && parentId.equals(item.getId())) {
                return item.getKey();
            }
        }
        return parentId;
    }

    /**
     * 计算实体层级深度（递归 parentId 至顶）。
     * Main=1, 下级+1。
     */
    private static int getEntityDepth(EntityMetadata entityMeta, Entity<?, ?> entity) {
        // Depth counts levels from the top: a sub-entry under an entry under the main entity gives
        // 1 + 1 + 1 = 3. An entity with a null parentId, or whose parent id matches no entity, is
        // treated as depth 1.
        if (entity instanceof MainEntity) return 1;
        String parentId = entity.getParentId();
        if (parentId == null) return 1;
        for (EntityItem item : entityMeta.getItems()) {
            if (item instanceof Entity && parentId.equals(item.getId())) {
                return 1 + getEntityDepth(entityMeta, (Entity<?, ?>) item);
            }
        }
        return 1;
    }
}
