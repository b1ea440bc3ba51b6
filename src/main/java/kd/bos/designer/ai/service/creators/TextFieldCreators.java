/*
 * Registers creators for free-text input fields. Each creator builds a new metadata object from a
 * FieldBuildContext, copies the same identity values (id, key, name, field name, required flag,
 * parent id) and, for most types, fixes a default maximum length. Lengths are 255 for short text,
 * 2000 for large and rich text, 500 for text areas, 200 for multilingual and i18n name fields, and
 * 128 for email. Colour picker, signature and telephone fields get no explicit length. Some
 * creator instances are shared by two type keys.
 */
package kd.bos.designer.ai.service.creators;

import java.util.Map;

import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.FieldCreator;
import kd.bos.metadata.entity.commonfield.ColorPickerField;
import kd.bos.metadata.entity.commonfield.EmailField;
import kd.bos.metadata.entity.commonfield.LargeTextField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.SignatureField;
import kd.bos.metadata.entity.commonfield.TelephoneField;
import kd.bos.metadata.entity.commonfield.TextAreaField;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 文本类字段构建器注册。
 * 所有文本录入型字段共享相同的属性设置模式。
 */
public class TextFieldCreators {
    /**
     * Each put replaces any creator already registered for that type. Creators keep no state, and
     * every invocation returns a new field object.
     */
    public static void register(Map<FieldDataType, FieldCreator> m) {

        // 各构建器设置逻辑相同，仅字段类与默认最大长度不同。
        FieldCreator shortText = ctx -> {
            // Short text is capped at 255, the same limit the special-field creators use for their
            // TextField-backed types.
            TextField f = new TextField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMaxLength(255);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        };
        // This creator is registered for both LargeTextField and RichTextField, so both types get
        // a LargeTextField with a 2000 maximum.
        FieldCreator longText = ctx -> {
            LargeTextField f = new LargeTextField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMaxLength(2000);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        };
        // Text areas use a 500 maximum, between short text (255) and large text (2000).
        FieldCreator multilineText = ctx -> {
            TextAreaField f = new TextAreaField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMaxLength(500);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        };
        // This creator is registered for both MuliLangTextField and I18nNameField, so both produce
        // a MuliLangTextField capped at 200.
        FieldCreator multiLang = ctx -> {
            MuliLangTextField f = new MuliLangTextField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMaxLength(200);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        };
        // The colour picker, signature and telephone creators never call setMaxLength, so those
        // fields keep whatever length their class starts with.
        FieldCreator colorPicker = ctx -> {
            ColorPickerField f = new ColorPickerField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        };
        FieldCreator signature = ctx -> {
            SignatureField f = new SignatureField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        };

        m.put(FieldDataType.TextField, shortText);
        // The email and telephone creators are written inline because each serves only one type.
        // Email is capped at 128.
        m.put(FieldDataType.EmailField, ctx -> {
            EmailField f = new EmailField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMaxLength(128);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        });
        m.put(FieldDataType.TelephoneField, ctx -> {
            TelephoneField f = new TelephoneField();
            f.setId(ctx.fieldId); f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName); f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput); f.setParentId(ctx.parentId);
            return f;
        });
        m.put(FieldDataType.ColorPickerField, colorPicker);
        m.put(FieldDataType.SignatureField, signature);
        m.put(FieldDataType.LargeTextField, longText);
        m.put(FieldDataType.RichTextField, longText);
        m.put(FieldDataType.TextAreaField, multilineText);
        m.put(FieldDataType.MuliLangTextField, multiLang);
        m.put(FieldDataType.I18nNameField, multiLang);
    }

    private TextFieldCreators() {}
}
