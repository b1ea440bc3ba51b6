/*
 * Registers creators for numeric fields into the caller's map. Each creator copies the id, key,
 * display name, ctx.fName, must-input flag and parent id from the context. The decimal-style types
 * also fix a scale: 6 for QtyField and BaseUnitqtyField, and 2 for DecimalField, AmountField,
 * PriceField and ExchangeRateField. Integer, stepper and big-integer fields set no scale.
 */
package kd.bos.designer.ai.service.creators;

import java.util.Map;

import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.FieldCreator;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.businessfield.BaseUnitqtyField;
import kd.bos.metadata.entity.businessfield.ExchangeRateField;
import kd.bos.metadata.entity.businessfield.PriceField;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.StepperField;

/**
 * 数值类字段创建器
 * <p>
 * 覆盖 IntegerField / StepperField / BigIntField / DecimalField / AmountField / PriceField /
 * QtyField / BaseUnitqtyField / ExchangeRateField 的构建逻辑。QtyField 和 BaseUnitqtyField
 * 使用 6 位小数，其余小数类字段使用 2 位小数。
 * </p>
 */
public class NumericFieldCreators {

    private NumericFieldCreators() {}

    /**
     * Each type is put exactly once, so the order of the puts below has no effect within this
     * method. A later put of the same type from another register method would replace it.
     */
    public static void register(Map<FieldDataType, FieldCreator> creators) {
        FieldCreator integer = ctx -> {
            IntegerField f = new IntegerField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        // Sets no scale, like the integer and stepper creators.
        FieldCreator bigInt = ctx -> {
            BigIntField f = new BigIntField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        FieldCreator decimal2 = ctx -> {
            DecimalField f = new DecimalField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            // A scale of 2 keeps two decimal places, so a value such as 12.3456 is held at the
            // two-place precision, 12.35 under normal rounding.
            f.setScale(2);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        FieldCreator amount = ctx -> {
            AmountField f = new AmountField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setScale(2);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        FieldCreator price = ctx -> {
            PriceField f = new PriceField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setScale(2);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        // Unlike the other decimal creators, this one uses scale 6, so a quantity such as 0.000125
        // keeps all of its digits.
        FieldCreator qty = ctx -> {
            QtyField f = new QtyField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setScale(6);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        FieldCreator exchangeRate = ctx -> {
            ExchangeRateField f = new ExchangeRateField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            // Exchange rates get the same 2-place scale as amounts and prices, not the 6-place
            // scale used for quantities.
            f.setScale(2);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        creators.put(FieldDataType.IntegerField, integer);
        // Defined between the puts, but it is registered only on the next line. Like integer, it
        // sets no scale.
        FieldCreator stepper = ctx -> {
            StepperField f = new StepperField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };
        creators.put(FieldDataType.StepperField, stepper);
        creators.put(FieldDataType.BigIntField, bigInt);
        creators.put(FieldDataType.DecimalField, decimal2);
        creators.put(FieldDataType.AmountField, amount);
        creators.put(FieldDataType.ExchangeRateField, exchangeRate);
        creators.put(FieldDataType.PriceField, price);
        creators.put(FieldDataType.QtyField, qty);
        // Matches the qty creator step for step, including scale 6, but it instantiates
        // BaseUnitqtyField.
        FieldCreator baseUnitqty = ctx -> {
            BaseUnitqtyField f = new BaseUnitqtyField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setScale(6);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };
        creators.put(FieldDataType.BaseUnitqtyField, baseUnitqty);
    }
}
