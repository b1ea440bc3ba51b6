/*
 * Maps each FieldDataType to the FieldCreator that builds a metadata field for it. The map is
 * filled once, when the class loads, by six category classes, and then made unmodifiable. create
 * turns a type plus a FieldBuildContext into a configured field. createBare makes an unconfigured
 * instance from a type name. Both fall back to a plain TextField for unknown or unregistered
 * types. ls and resolveBaseEntityId are public helpers for building labels and looking up form ids
 * by number.
 */
package kd.bos.designer.ai.service;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.creators.BasedataFieldCreators;
import kd.bos.designer.ai.service.creators.DateFieldCreators;
import kd.bos.designer.ai.service.creators.NumericFieldCreators;
import kd.bos.designer.ai.service.creators.SelectFieldCreators;
import kd.bos.designer.ai.service.creators.SpecialFieldCreators;
import kd.bos.designer.ai.service.creators.TextFieldCreators;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.commonfield.CheckBoxGroupField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.FormulaField;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.RadioOptGroupField;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 字段创建器注册表 — 以 Map&lt;FieldDataType, FieldCreator&gt; 为核心数据结构
 * 和两个公开方法：{@link #create} 委托注册创建器、{@link #createBare} 创建空字段实例。
 */
public final class FieldCreatorRegistry {

    private static final Logger LOG = Logger.getLogger(FieldCreatorRegistry.class.getName());

    /** 字段类型到字段创建器的映射，由 6 个分类创建器依次注册 */
    private static final Map<FieldDataType, FieldCreator> REGISTRY;

    static {
        Map<FieldDataType, FieldCreator> m = new EnumMap<FieldDataType, FieldCreator>(FieldDataType.class);
        TextFieldCreators.register(m);
        NumericFieldCreators.register(m);
        DateFieldCreators.register(m);
        SelectFieldCreators.register(m);
        BasedataFieldCreators.register(m);
        SpecialFieldCreators.register(m);
        // Wrapped as unmodifiable only after all six registrations, so no creator can be added or
        // replaced afterwards.
        REGISTRY = Collections.unmodifiableMap(m);
    }

    private FieldCreatorRegistry() {}

    /** createBare 用的最小上下文 */
    private static final FieldBuildContext MIN_CTX =
            new FieldBuildContext("", "", "", "", ls(""), false, null, null);

    // =====================================================================
    //  公开方法
    // =====================================================================

    /**
     * 创建字段—— 委托注册创建器；未注册的类型回退为 TextField。
     *
     * @param type 字段类型
     * @param ctx  字段构建上下文
     * @return 构建完成的字段实例
     */
    public static Field<?> create(FieldDataType type, FieldBuildContext ctx) {
        // A null type also finds nothing in the map and takes the fallback path below.
        FieldCreator creator = REGISTRY.get(type);
        if (creator == null) {
            LOG.warning("[FieldCreatorRegistry] Unregistered type " + type + ", fallback to TextField, key=" + ctx.fieldKey);
            TextField f = new TextField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            // The fallback copies id, key, label, field name, required flag and parent from the
            // context and limits length to 255; ctx.fNameId and ctx.rf are not used.
            f.setMaxLength(255);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        }
        return creator.create(ctx);
    }

    /**
     * 创建空字段（不设名称/标签等基础属性）。
     *
     * @param fieldType 字段类型字符串（与 FieldDataType 名称一致）
     * @return 空字段实例
     */
    public static Field<?> createBare(String fieldType) {
        // A null name is treated as "TextField". Other names must match the enum constant exactly,
        // including case; otherwise the result is a new TextField.
        if (fieldType == null) {
            fieldType = "TextField";
        }
        FieldDataType type;
        try {
            type = FieldDataType.valueOf(fieldType);
        } catch (IllegalArgumentException e) {
            LOG.warning("[FieldCreatorRegistry] createBare: unknown type '" + fieldType + "', fallback to TextField");
            return new TextField();
        }
        // 以下类型直接实例化对应字段类，其余类型交给注册创建器
        switch (type) {
            case BasedataField:
            case AssistantField:
            case AddressField:
            case MobBasedataField:
            case ItemClassField:
                return new BasedataField();
            case RefBillField:        return new RefBillField();
            case BasedataPropField:   return new BasedataPropField();
            case CityField:           return new CityField();
            case MulBasedataField:    return new MulBasedataField();
            case MulComboField:       return new MulComboField();
            case CheckBoxGroupField:  return new CheckBoxGroupField();
            case RadioField:          return new RadioField();
            case RadioGroupField:     return new RadioGroupField();
            case RadioOptGroupField:  return new RadioOptGroupField();
            case ComboField:
            case ItemClassTypeField:  return new ComboField();
            case FormulaField:        return new FormulaField();
            case StepperField:        return new StepperField();
            default:
                FieldCreator creator = REGISTRY.get(type);
                if (creator == null) {
                    LOG.warning("[FieldCreatorRegistry] createBare: unregistered type " + type + ", fallback to TextField");
                    return new TextField();
                }
                // Other registered types are built by their creator with MIN_CTX, so they get
                // empty strings for key, names and ids, a blank label, mustInput false and a null
                // parent.
                return creator.create(MIN_CTX);
        }
    }

    // =====================================================================
    //  共享工具方法
    // =====================================================================

    /** 创建 LocaleString */
    public static LocaleString ls(String text) {
        LocaleString ls = new LocaleString();
        ls.setLocaleValue(text);
        return ls;
    }

    /** 从基础资料编码解析实体 ID */
    public static String resolveBaseEntityId(String basedataNumber) {
        // Null, empty or whitespace-only numbers return null without a lookup.
        if (basedataNumber == null || basedataNumber.trim().isEmpty()) {
            return null;
        }
        try {
            // The trimmed number is looked up as Form metadata. A null id, a blank id and a lookup
            // exception all give null, so a not-found result and a failed lookup look the same to
            // callers.
            String id = MetadataDao.getIdByNumber(basedataNumber.trim(), MetaCategory.Form);
            return (id != null && !id.trim().isEmpty()) ? id.trim() : null;
        } catch (Exception e) {
            LOG.warning("[FieldCreatorRegistry] resolveBaseEntityId failed for '" + basedataNumber + "': " + e.getMessage());
            return null;
        }
    }
}
