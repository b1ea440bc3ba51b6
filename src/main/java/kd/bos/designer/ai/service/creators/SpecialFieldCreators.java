/*
 * Registers creators for system and extension field types. Each creator copies the shared identity
 * values from a FieldBuildContext onto a new metadata object. Several types without a dedicated
 * class here (formula, geo point, attachment, name) are built as plain 255-character TextFields.
 * Icon and user-avatar fields are resolved by class name at registration time. When the class can
 * be loaded and has a no-arg constructor, the creator instantiates it reflectively. Otherwise, or
 * when a later instantiation fails, the creator falls back to createFallbackTextField, so every
 * listed type always ends up with a creator.
 */
package kd.bos.designer.ai.service.creators;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.FieldBuildContext;
import kd.bos.designer.ai.service.FieldCreator;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.FlexField;
import kd.bos.metadata.entity.businessfield.PrintCountField;
import kd.bos.metadata.entity.businessfield.PrintTimeField;
import kd.bos.metadata.entity.businessfield.PrintUserField;
import kd.bos.metadata.entity.commonfield.AdminDivisionField;
import kd.bos.metadata.entity.commonfield.AttachmentCountField;
import kd.bos.metadata.entity.commonfield.PictureField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 特殊字段类型构建器注册。
 * 系统/扩展类型集中在此。
 * IconField 和 UserAvatarField 的具体类在运行环境中可能不存在，
 * 故采用反射安全实例化策略：优先反射创建，失败时回退到 TextField。
 */
public class SpecialFieldCreators {

    /**
     * Uses java.util.logging to record every fallback decision, both at registration time and per
     * failed instantiation.
     */
    private static final Logger LOG = Logger.getLogger(SpecialFieldCreators.class.getName());

    /**
     * Creators are put into the caller's map in the order below, and a put replaces any earlier
     * entry for the same type.
     */
    public static void register(Map<FieldDataType, FieldCreator> m) {
        // BillNoField -> kd.bos.metadata.entity.businessfield.BillNoField
        m.put(FieldDataType.BillNoField, ctx -> {
            BillNoField f = new BillNoField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // BillStatusField -> kd.bos.metadata.entity.businessfield.BillStatusField
        m.put(FieldDataType.BillStatusField, ctx -> {
            BillStatusField f = new BillStatusField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // FormulaField -> kd.bos.metadata.entity.commonfield.TextField
        m.put(FieldDataType.FormulaField, ctx -> {
            // This creator applies the same settings as createFallbackTextField: a TextField with
            // maximum length 255. The GeoPoint, Attachment and Name creators below do the same.
            TextField f = new TextField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMaxLength(255);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // AdminDivisionField -> kd.bos.metadata.entity.commonfield.AdminDivisionField
        m.put(FieldDataType.AdminDivisionField, ctx -> {
            AdminDivisionField f = new AdminDivisionField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // GeoPointField -> kd.bos.metadata.entity.commonfield.TextField
        m.put(FieldDataType.GeoPointField, ctx -> {
            TextField f = new TextField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMaxLength(255);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // FlexField -> kd.bos.metadata.entity.businessfield.FlexField
        m.put(FieldDataType.FlexField, ctx -> {
            FlexField f = new FlexField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // PictureField -> kd.bos.metadata.entity.commonfield.PictureField
        m.put(FieldDataType.PictureField, ctx -> {
            PictureField f = new PictureField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // AttachmentField -> kd.bos.metadata.entity.commonfield.TextField
        m.put(FieldDataType.AttachmentField, ctx -> {
            TextField f = new TextField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMaxLength(255);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // PrintCountField -> kd.bos.metadata.entity.businessfield.PrintCountField
        m.put(FieldDataType.PrintCountField, ctx -> {
            PrintCountField f = new PrintCountField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // PrintTimeField -> kd.bos.metadata.entity.businessfield.PrintTimeField
        m.put(FieldDataType.PrintTimeField, ctx -> {
            PrintTimeField f = new PrintTimeField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // PrintUserField -> kd.bos.metadata.entity.businessfield.PrintUserField
        m.put(FieldDataType.PrintUserField, ctx -> {
            PrintUserField f = new PrintUserField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            // Unlike every other creator in this document, this one takes the field name from
            // ctx.fNameId instead of ctx.fName.
            f.setFieldName(ctx.fNameId);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // AttachmentCountField -> kd.bos.metadata.entity.commonfield.AttachmentCountField
        m.put(FieldDataType.AttachmentCountField, ctx -> {
            AttachmentCountField f = new AttachmentCountField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // NameField -> kd.bos.metadata.entity.commonfield.TextField
        m.put(FieldDataType.NameField, ctx -> {
            TextField f = new TextField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMaxLength(255);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        });

        // IconField - 图标字段，反射安全注册：运行时环境若提供该类则反射创建；
        // 否则回退为 TextField。
        registerReflectiveTextField(m, FieldDataType.IconField, "kd.bos.metadata.entity.commonfield.IconField");

        // UserAvatarField - 使用反射安全实例化。
        // 若运行时环境存在该类则正常创建，否则回退为 TextField。
        registerReflectiveTextField(m, FieldDataType.UserAvatarField, "kd.bos.metadata.entity.commonfield.UserAvatarField");
    }

    /**
     * 通过反射安全实例化注册字段类型。
     * 若类在运行环境中不存在、没有无参构造器或实例化失败，则回退到 TextField 构建器，
     * 注册过程不会因缺失类抛出异常。
     *
     * @param m          注册表
     * @param type       目标字段类型
     * @param className  目标实体类全限定名
     */
    private static void registerReflectiveTextField(Map<FieldDataType, FieldCreator> m,
                                                     FieldDataType type,
                                                     String className) {
        // Class and constructor lookup run once, when register is called, and the constructor
        // found here is captured by the creator for reuse on every build.
        try {
            Class<?> cls = Class.forName(className);
            // Only the no-argument constructor is looked up. getDeclaredConstructor can return a
            // non-public one, and calling it then fails inside the creator and takes the fallback
            // path.
            Constructor<?> ctor = cls.getDeclaredConstructor();
            m.put(type, ctx -> {
                try {
                    // The cast assumes the loaded class is a TextField. Any other class raises
                    // ClassCastException, which the catch below turns into a fallback. The
                    // reflective instance gets no explicit max length, unlike the fallback, which
                    // sets 255.
                    TextField f = (TextField) ctor.newInstance();
                    f.setId(ctx.fieldId);
                    f.setKey(ctx.fieldKey);
                    f.setName(ctx.displayName);
                    f.setFieldName(ctx.fName);
                    f.setMustInput(ctx.mustInput);
                    f.setParentId(ctx.parentId);
                    return f;
                } catch (Exception e) {
                    // This warning is logged on every call that fails, not once, because the
                    // failure happens per build rather than at registration.
                    LOG.warning("[SpecialFieldCreators] Reflective creation failed for "
                            + className + ", fallback to TextField: " + e.getMessage());
                    return createFallbackTextField(ctx);
                }
            });
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            // A missing class is reported once here. The type still gets a creator that always
            // builds the fallback, so lookups for it never find the map empty.
            LOG.warning("[SpecialFieldCreators] Class not found: "
                    + className + ", registering fallback TextField");
            m.put(type, ctx -> createFallbackTextField(ctx));
        } catch (NoSuchMethodException e) {
            LOG.warning("[SpecialFieldCreators] No default constructor for "
                    + className + ", registering fallback TextField");
            m.put(type, ctx -> createFallbackTextField(ctx));
        }
    }

    /**
     * 构造回退 TextField。当目标类无法反射实例化时使用，
     * 保证字段定义的完整性（名称、标识、必填性不丢失）。
     */
    private static TextField createFallbackTextField(FieldBuildContext ctx) {
        // Builds a plain TextField carrying the same identity values and the 255 maximum length
        // used for the other text-backed special types.
        TextField f = new TextField();
        f.setId(ctx.fieldId);
        f.setKey(ctx.fieldKey);
        f.setName(ctx.displayName);
        f.setFieldName(ctx.fName);
        f.setMaxLength(255);
        f.setMustInput(ctx.mustInput);
        f.setParentId(ctx.parentId);
        return f;
    }

    private SpecialFieldCreators() {}
}
