/*
 * Builds designer metadata objects for basedata-style, reference and lookup fields, and registers
 * one creator per field type into a map supplied by the caller. Each creator copies the same
 * identity values from the FieldBuildContext: id, key, display name, field name, must-input flag
 * and parent id. Some creators also look up an entity id through
 * FieldCreatorRegistry.resolveBaseEntityId, either from the number in the context or from a fixed
 * number. Optional field classes are loaded by reflection while register runs. When such a class
 * is missing or cannot be built, the creator falls back to a plain BasedataField or
 * MulBasedataField, logs a warning, and then resolves a fallback number instead.
 */
package kd.bos.designer.ai.service.creators;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.FieldBuildContext;
import kd.bos.designer.ai.service.FieldCreator;
import kd.bos.designer.ai.service.FieldCreatorRegistry;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BasedataPropField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.CurrencyField;
import kd.bos.metadata.entity.businessfield.GroupField;
import kd.bos.metadata.entity.businessfield.MaterielField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.RefBillField;
import kd.bos.metadata.entity.businessfield.UnitField;
import kd.bos.metadata.entity.businessfield.UserField;

/**
 * 基础数据类字段 + 引用字段 + 辅助字段 创建器
 * <p>
 * 覆盖 BasedataField / BasedataPropField / RefBillField / AssistantField / AddressField /
 * MobBasedataField / ItemClassField / MulBasedataField / CurrencyField / CityField /
 * UnitField / MaterielField / OrgField / UserField / GroupField / ParentBasedataField /
 * CustomerField / SupplierField / AccountField / CostCenterField / ProdcutLineField /
 * ProfitCenterField / RequireTypeField 等基础数据/引用类字段的构建逻辑。
 * </p>
 */
public class BasedataFieldCreators {

    /**
     * Used only for warnings, when a reflectively loaded field class cannot be found or built and
     * a fallback field is produced instead.
     */
    private static final Logger LOG = Logger.getLogger(BasedataFieldCreators.class.getName());

    /**
     * Holds only static registration helpers, so it is never instantiated.
     */
    private BasedataFieldCreators() {}

    /**
     * Fills the caller's map in place. Map.put replaces any creator already stored under a type,
     * so if another register method writes the same type, whichever runs last wins. Class lookups
     * for the reflective types happen once, during this call, and not each time a field is built.
     */
    public static void register(Map<FieldDataType, FieldCreator> creators) {
        // Resolves the entity id on every call from the number returned by
        // ctx.rf.getBasedataNumber(). When the lookup yields null, the base entity id is left
        // unset and the field is still returned. This one instance is shared by five field types,
        // so a change here affects all of them.
        FieldCreator basedata = ctx -> {
            String bdId = FieldCreatorRegistry.resolveBaseEntityId(ctx.rf.getBasedataNumber());
            BasedataField f = new BasedataField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            if (bdId != null) f.setBaseEntityId(bdId);
            f.setParentId(ctx.parentId);
            return f;
        };

        // Same steps as the single-value basedata creator, but it produces a MulBasedataField.
        // Only the MulBasedataField type is mapped to it.
        FieldCreator mulBasedata = ctx -> {
            String bdId = FieldCreatorRegistry.resolveBaseEntityId(ctx.rf.getBasedataNumber());
            MulBasedataField f = new MulBasedataField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            if (bdId != null) f.setBaseEntityId(bdId);
            f.setParentId(ctx.parentId);
            return f;
        };

        // Ignores any number carried in the context and always resolves the fixed number
        // "bd_currency".
        FieldCreator currency = ctx -> {
            CurrencyField f = new CurrencyField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            String id = FieldCreatorRegistry.resolveBaseEntityId("bd_currency");
            if (id != null) f.setBaseEntityId(id);
            return f;
        };

        // Uses the same fixed-number pattern as currency, with "bd_unit".
        FieldCreator unit = ctx -> {
            UnitField f = new UnitField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            String id = FieldCreatorRegistry.resolveBaseEntityId("bd_unit");
            if (id != null) f.setBaseEntityId(id);
            return f;
        };

        // Uses the same fixed-number pattern, with "bd_material".
        FieldCreator materiel = ctx -> {
            MaterielField f = new MaterielField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            String id = FieldCreatorRegistry.resolveBaseEntityId("bd_material");
            if (id != null) f.setBaseEntityId(id);
            return f;
        };

        // Resolves the number from the context like basedata, but stores the result through
        // setBillEntityId rather than setBaseEntityId.
        FieldCreator refBill = ctx -> {
            String bdId = FieldCreatorRegistry.resolveBaseEntityId(ctx.rf.getBasedataNumber());
            RefBillField f = new RefBillField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            // A null lookup leaves the bill entity id unset instead of failing the build.
            if (bdId != null) f.setBillEntityId(bdId);
            f.setParentId(ctx.parentId);
            return f;
        };

        // Performs no entity lookup at all; only the identity values from the context are copied.
        FieldCreator basedataProp = ctx -> {
            BasedataPropField f = new BasedataPropField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        // 核心注册
        creators.put(FieldDataType.BasedataField, basedata);
        // AssistantField, AddressField, MobBasedataField and ItemClassField below all reuse the
        // basedata instance, so they yield a plain BasedataField with the entity id resolved from
        // the context number.
        creators.put(FieldDataType.BasedataPropField, basedataProp);
        creators.put(FieldDataType.RefBillField, refBill);
        creators.put(FieldDataType.AssistantField, basedata);
        creators.put(FieldDataType.AddressField, basedata);
        creators.put(FieldDataType.MobBasedataField, basedata);
        creators.put(FieldDataType.ItemClassField, basedata);
        creators.put(FieldDataType.MulBasedataField, mulBasedata);
        creators.put(FieldDataType.CurrencyField, currency);

        // City, org, user and group creators copy only the identity values and resolve no entity
        // id.
        creators.put(FieldDataType.CityField, ctx -> {
            CityField f = new CityField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        creators.put(FieldDataType.UnitField, unit);
        creators.put(FieldDataType.MaterielField, materiel);

        creators.put(FieldDataType.OrgField, ctx -> {
            OrgField f = new OrgField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        creators.put(FieldDataType.UserField, ctx -> {
            UserField f = new UserField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        creators.put(FieldDataType.GroupField, ctx -> {
            GroupField f = new GroupField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // ParentBasedataField is built as a GroupField, with exactly the same setup as the
        // GroupField creator above.
        creators.put(FieldDataType.ParentBasedataField, ctx -> {
            GroupField f = new GroupField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // ========== ext 扩展字段（class.forName + 默认构造） ==========
        // CustomerField → kd.bos.ext.bd.metadata.field.CustomerField
        registerExtField(creators, FieldDataType.CustomerField,
                "kd.bos.ext.bd.metadata.field.CustomerField", "bd_customer");
        // SupplierField → kd.bos.ext.bd.metadata.field.SupplierField
        registerExtField(creators, FieldDataType.SupplierField,
                "kd.bos.ext.bd.metadata.field.SupplierField", "bd_supplier");
        // AccountField yields a plain BasedataField with no entity lookup, so its base entity id
        // stays at whatever BasedataField has by default.
        creators.put(FieldDataType.AccountField, ctx -> {
            BasedataField f = new BasedataField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // ========== ext 扩展字段（class.forName + 默认构造） ==========
        // CostCenterField → kd.bos.ext.bd.metadata.field.CostCenterField
        registerExtField(creators, FieldDataType.CostCenterField,
                "kd.bos.ext.bd.metadata.field.CostCenterField", "bd_costcenter");
        // ProdcutLineField → kd.bos.ext.bd.metadata.field.ProdcutLineField
        registerExtField(creators, FieldDataType.ProdcutLineField,
                "kd.bos.ext.bd.metadata.field.ProdcutLineField", "bd_prodcutline");
        // ProfitCenterField yields a plain BasedataField whose entity id is resolved from the
        // fixed number "bd_profitcenter".
        creators.put(FieldDataType.ProfitCenterField, ctx -> {
            BasedataField f = new BasedataField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            String id = FieldCreatorRegistry.resolveBaseEntityId("bd_profitcenter");
            if (id != null) f.setBaseEntityId(id);
            return f;
        });
        // RequireTypeField yields a plain BasedataField with no entity lookup.
        creators.put(FieldDataType.RequireTypeField, ctx -> {
            BasedataField f = new BasedataField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // ========== HR 字段（反射 + 安全降级，类不存在时降级为 BasedataField / MulBasedataField） ==========
        // HRAdminOrgField → kd.bos.metadata.entity.commonfield.HRAdminOrgField
        registerExtField(creators, FieldDataType.HRAdminOrgField,
                "kd.bos.metadata.entity.commonfield.HRAdminOrgField", null);
        // HRMulAdminOrgField → kd.bos.metadata.entity.commonfield.HRMulAdminOrgField
        registerExtMulField(creators, FieldDataType.HRMulAdminOrgField,
                "kd.bos.metadata.entity.commonfield.HRMulAdminOrgField", null);
        // HRPositionField → kd.bos.metadata.entity.commonfield.HRPositionField
        registerExtField(creators, FieldDataType.HRPositionField,
                "kd.bos.metadata.entity.commonfield.HRPositionField", null);
        // HRMulPositionField → kd.bos.metadata.entity.commonfield.HRMulPositionField
        registerExtMulField(creators, FieldDataType.HRMulPositionField,
                "kd.bos.metadata.entity.commonfield.HRMulPositionField", null);
    }

    /**
     * 注册 ext 扩展字段的反射创建器。
     * 使用 Class.forName + getDeclaredConstructor.newInstance() 创建字段对象。
     * 如果类不存在或构造失败，自动降级为 BasedataField（通过 bd_* 编号）。
     *
     * @param creators       目标创建器映射
     * @param type           字段类型枚举
     * @param className      全限定类名
     * @param basedataNumber 降级时的基础资料编号（如 "bd_customer"）
     */
    private static void registerExtField(Map<FieldDataType, FieldCreator> creators,
                                          FieldDataType type, String className, String basedataNumber) {
        // Class.forName and getDeclaredConstructor run once, here. The found Constructor is
        // captured by the lambda and reused for every field that is built later.
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            creators.put(type, ctx -> {
                try {
                    // The cast requires the loaded class to be BasedataField or a subclass. A
                    // ClassCastException, or any failure from newInstance, lands in the catch
                    // below. A field built here gets no base entity id, because basedataNumber is
                    // used only on the fallback path.
                    BasedataField f = (BasedataField) ctor.newInstance();
                    f.setId(ctx.fieldId);
                    f.setKey(ctx.fieldKey);
                    f.setName(ctx.displayName);
                    f.setFieldName(ctx.fNameId);
                    f.setMustInput(ctx.mustInput);
                    f.setParentId(ctx.parentId);
                    return f;
                } catch (Exception ex) {
                    // The fallback applies only to this one call. The next call tries the
                    // constructor again and logs again if it still fails.
                    LOG.warning("[BasedataFieldCreators] Reflective creation failed for "
                            + className + ", fallback to BasedataField: " + ex.getMessage());
                    return createFallbackBasedata(ctx, basedataNumber);
                }
            });
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error rather than an Exception, so it is listed
            // explicitly. In this case the registered creator always falls back and never retries
            // the class lookup. For example, a missing CustomerField class gives a BasedataField
            // resolved from "bd_customer".
            LOG.warning("[BasedataFieldCreators] Class not found: " + className
                    + ", registering fallback BasedataField with number=" + basedataNumber);
            creators.put(type, ctx -> createFallbackBasedata(ctx, basedataNumber));
        } catch (NoSuchMethodException e) {
            // The class exists but has no no-argument constructor, so every build of this type
            // uses the fallback.
            LOG.warning("[BasedataFieldCreators] No default constructor for " + className
                    + ", registering fallback BasedataField with number=" + basedataNumber);
            creators.put(type, ctx -> createFallbackBasedata(ctx, basedataNumber));
        }
    }

    /** 降级创建 BasedataField */
    private static BasedataField createFallbackBasedata(FieldBuildContext ctx, String basedataNumber) {
        // Shared by both fallback paths: the per-call fallback after a failed newInstance and the
        // permanent fallback registered when the class or constructor is missing.
        BasedataField f = new BasedataField();
        f.setId(ctx.fieldId);
        f.setKey(ctx.fieldKey);
        f.setName(ctx.displayName);
        f.setFieldName(ctx.fNameId);
        f.setMustInput(ctx.mustInput);
        f.setParentId(ctx.parentId);
        // The HR types register with basedataNumber null. Their fallback field therefore gets
        // whatever resolveBaseEntityId returns for null, and the base entity id stays unset when
        // that result is null.
        String id = FieldCreatorRegistry.resolveBaseEntityId(basedataNumber);
        if (id != null) f.setBaseEntityId(id);
        return f;
    }

    /**
     * 注册 ext 扩展多选字段的反射创建器。
     * 与 registerExtField 类似，但使用 MulBasedataField 作为降级目标。
     *
     * @param creators       目标创建器映射
     * @param type           字段类型枚举
     * @param className      全限定类名
     * @param basedataNumber 降级时的基础资料编号（null 表示无降级编号）
     */
    private static void registerExtMulField(Map<FieldDataType, FieldCreator> creators,
                                              FieldDataType type, String className, String basedataNumber) {
        // Mirrors registerExtField in every step. The only difference is that the built object
        // must be a MulBasedataField and the fallback is a MulBasedataField.
        try {
            Class<?> clazz = Class.forName(className);
            Constructor<?> ctor = clazz.getDeclaredConstructor();
            creators.put(type, ctx -> {
                try {
                    // A loaded class that is not a MulBasedataField or a subclass fails this cast,
                    // which sends that call to createFallbackMulBasedata.
                    MulBasedataField f = (MulBasedataField) ctor.newInstance();
                    f.setId(ctx.fieldId);
                    f.setKey(ctx.fieldKey);
                    f.setName(ctx.displayName);
                    f.setFieldName(ctx.fNameId);
                    f.setMustInput(ctx.mustInput);
                    f.setParentId(ctx.parentId);
                    return f;
                } catch (Exception ex) {
                    // The fallback again covers only this call; later calls retry the reflective
                    // construction.
                    LOG.warning("[BasedataFieldCreators] Reflective creation failed for "
                            + className + ", fallback to MulBasedataField: " + ex.getMessage());
                    return createFallbackMulBasedata(ctx, basedataNumber);
                }
            });
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            LOG.warning("[BasedataFieldCreators] Class not found: " + className
                    + ", registering fallback MulBasedataField with number=" + basedataNumber);
            // The class cannot be loaded, so every build of this type returns a MulBasedataField
            // from the fallback.
            creators.put(type, ctx -> createFallbackMulBasedata(ctx, basedataNumber));
        } catch (NoSuchMethodException e) {
            LOG.warning("[BasedataFieldCreators] No default constructor for " + className
                    + ", registering fallback MulBasedataField with number=" + basedataNumber);
            creators.put(type, ctx -> createFallbackMulBasedata(ctx, basedataNumber));
        }
    }

    /** 降级创建 MulBasedataField */
    private static MulBasedataField createFallbackMulBasedata(FieldBuildContext ctx, String basedataNumber) {
        // Copies the same identity values as the single-value fallback, but into a multi-select
        // field, and resolves basedataNumber the same way.
        MulBasedataField f = new MulBasedataField();
        f.setId(ctx.fieldId);
        f.setKey(ctx.fieldKey);
        f.setName(ctx.displayName);
        f.setFieldName(ctx.fNameId);
        f.setMustInput(ctx.mustInput);
        f.setParentId(ctx.parentId);
        String id = FieldCreatorRegistry.resolveBaseEntityId(basedataNumber);
        if (id != null) f.setBaseEntityId(id);
        return f;
    }
}
