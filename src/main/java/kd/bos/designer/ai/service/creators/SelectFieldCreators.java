/*
 * Builds selection-type field metadata (check boxes, radios, single and multi combos, check-box
 * and radio groups) from a FieldBuildContext and registers one creator per FieldDataType. Every
 * combo-style creator runs the same two steps in order. setComboIdentity copies id, key, name,
 * field name, required flag and parent id. fillComboItems then appends one option item per
 * resolved ComboOption. Plain check boxes copy the same identity values but get no options.
 */
package kd.bos.designer.ai.service.creators;

import java.util.List;
import java.util.Map;

import kd.bos.designer.ai.model.dto.ComboOption;
import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.FieldBuildContext;
import kd.bos.designer.ai.service.FieldCreator;
import kd.bos.designer.ai.service.FieldCreatorRegistry;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.CheckBoxGroupField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.MulComboField;
import kd.bos.metadata.entity.commonfield.RadioGroupField;
import kd.bos.metadata.entity.commonfield.RadioOptGroupField;

/**
 * 选择类字段构建器注册。
 * 将选择类字段（CheckBox/Radio/Combo/MulCombo/CheckBoxGroup/RadioGroup/RadioOptGroup/ItemClassType）
 * 的构建器注册到 registry Map 中。
 */
public class SelectFieldCreators {

    /**
     * 将 ComboOption 列表填充到 ComboField 的 items 中，
     * 选项无标签时以选项值作为显示文本。
     */
    private static void fillComboItems(ComboField target, FieldBuildContext ctx) {
        // Options are resolved again on every call. Items are appended to whatever the target
        // already holds, and an empty option list leaves the field with no items.
        List<ComboOption> opts = ctx.rf.resolveComboOptions();
        for (int i = 0; i < opts.size(); i++) {
            ComboOption opt = opts.get(i);
            // A blank or null label falls back to the value. For example, {label "Red", value "r"}
            // gives caption "Red", while {label "", value "b"} gives caption "b".
            String caption = (opt.getLabel() != null && !opt.getLabel().isEmpty())
                ? opt.getLabel() : opt.getValue();
            // Item sequence numbers are 1-based and follow list order, so the two options above
            // become items 1 and 2.
            target.getItems().add(new ComboItem(i + 1, FieldCreatorRegistry.ls(caption), opt.getValue()));
        }
    }

    /**
     * 设置 ComboField 通用属性，供各 Combo 类型字段构建器复用。
     */
    private static void setComboIdentity(ComboField f, FieldBuildContext ctx) {
        f.setId(ctx.fieldId);
        f.setKey(ctx.fieldKey);
        f.setName(ctx.displayName);
        f.setFieldName(ctx.fName);
        f.setMustInput(ctx.mustInput);
        f.setParentId(ctx.parentId);
    }

    /**
     * Each creator is stored under its type key, and put replaces any creator already in the map
     * for that key. Every invocation builds a fresh field, so one creator instance can back
     * several keys.
     */
    public static void register(Map<FieldDataType, FieldCreator> m) {
        // CheckBoxField 与 RadioField 共用同一构建器。
        FieldCreator checkbox = ctx -> {
            CheckBoxField f = new CheckBoxField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        // The five combo-family creators differ only in the concrete class they instantiate. All
        // of them pass that instance to the helpers as a ComboField.
        FieldCreator combo = ctx -> {
            ComboField f = new ComboField();
            setComboIdentity(f, ctx);
            fillComboItems(f, ctx);
            return f;
        };

        FieldCreator mulCombo = ctx -> {
            MulComboField f = new MulComboField();
            setComboIdentity(f, ctx);
            fillComboItems(f, ctx);
            return f;
        };

        FieldCreator checkBoxGroup = ctx -> {
            CheckBoxGroupField f = new CheckBoxGroupField();
            setComboIdentity(f, ctx);
            fillComboItems(f, ctx);
            return f;
        };

        FieldCreator radioGroup = ctx -> {
            RadioGroupField f = new RadioGroupField();
            setComboIdentity(f, ctx);
            fillComboItems(f, ctx);
            return f;
        };

        FieldCreator radioOptGroup = ctx -> {
            RadioOptGroupField f = new RadioOptGroupField();
            setComboIdentity(f, ctx);
            fillComboItems(f, ctx);
            return f;
        };

        m.put(FieldDataType.CheckBoxField, checkbox);
        m.put(FieldDataType.RadioField, checkbox);
        m.put(FieldDataType.ComboField, combo);
        m.put(FieldDataType.MulComboField, mulCombo);
        m.put(FieldDataType.CheckBoxGroupField, checkBoxGroup);
        m.put(FieldDataType.RadioGroupField, radioGroup);
        m.put(FieldDataType.RadioOptGroupField, radioOptGroup);
        // ItemClassType 与 ComboField 共享构建器。
        m.put(FieldDataType.ItemClassTypeField, combo);
    }

    private SelectFieldCreators() {}
}
