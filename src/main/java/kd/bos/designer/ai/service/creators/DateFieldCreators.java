/*
 * Registers creators for date and time fields into the caller's map. Each creator copies the id,
 * key, display name, ctx.fName, must-input flag and parent id from the context. The two range
 * creators also derive the keys and names of their start and end parts from the field's own key
 * and name. BookdateField shares the plain date creator.
 */
package kd.bos.designer.ai.service.creators;

import java.util.Map;

import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.service.FieldCreator;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.TimeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

/**
 * 日期/时间类字段创建器
 * <p>
 * 覆盖 DateField / DateRangeField / DateTimeField / TimeField / TimeRangeField /
 * BookdateField 的构建逻辑。DateRangeField 和 TimeRangeField 使用专用 creator
 * （自动生成起止字段 Key/Name）。
 * </p>
 */
public class DateFieldCreators {

    private DateFieldCreators() {}

    /**
     * Writes into the caller's map with Map.put, so a later registration of the same type by
     * another register method replaces these creators.
     */
    public static void register(Map<FieldDataType, FieldCreator> creators) {
        FieldCreator date = ctx -> {
            DateField f = new DateField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            // Date and numeric creators pass ctx.fName here, where the basedata creators pass
            // ctx.fNameId.
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        FieldCreator dateTime = ctx -> {
            DateTimeField f = new DateTimeField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        FieldCreator timeOnly = ctx -> {
            TimeField f = new TimeField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            return f;
        };

        FieldCreator dateRange = ctx -> {
            DateRangeField f = new DateRangeField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            // Derived by string concatenation. For key "bill" and name "fdate", the parts become
            // "bill_startdate"/"bill_enddate" and "fdate_s"/"fdate_e". A null key or name would
            // produce "null_startdate" and similar values.
            f.setStartDateFieldKey(ctx.fieldKey + "_startdate");
            f.setEndDateFieldKey(ctx.fieldKey + "_enddate");
            f.setStartDateFieldName(ctx.fName + "_s");
            f.setEndDateFieldName(ctx.fName + "_e");
            return f;
        };

        FieldCreator timeRange = ctx -> {
            TimeRangeField f = new TimeRangeField();
            f.setId(ctx.fieldId);
            f.setKey(ctx.fieldKey);
            f.setName(ctx.displayName);
            f.setFieldName(ctx.fName);
            f.setMustInput(ctx.mustInput);
            f.setParentId(ctx.parentId);
            // The same setters as the date range are used, but the key suffixes are
            // "_starttime"/"_endtime". The name suffixes stay "_s"/"_e".
            f.setStartDateFieldKey(ctx.fieldKey + "_starttime");
            f.setEndDateFieldKey(ctx.fieldKey + "_endtime");
            f.setStartDateFieldName(ctx.fName + "_s");
            f.setEndDateFieldName(ctx.fName + "_e");
            return f;
        };

        creators.put(FieldDataType.DateField, date);
        creators.put(FieldDataType.DateRangeField, dateRange);
        creators.put(FieldDataType.DateTimeField, dateTime);
        creators.put(FieldDataType.TimeField, timeOnly);
        creators.put(FieldDataType.TimeRangeField, timeRange);
        // BookdateField 使用 DateField 创建
        creators.put(FieldDataType.BookdateField, date);
    }
}
