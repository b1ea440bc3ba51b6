/*
 * One field of a requirement entity: key, label, data type, required flag and the extra values
 * some types need (combo options, the number of the referenced base data or bill). Bound by
 * Jackson; unknown properties are ignored. comboValues takes either option objects
 * ({value, label}) or plain strings ("value" or "value:label"); resolveComboOptions turns both
 * into ComboOption beans.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.designer.ai.model.enums.ItemStatus;

/**
 * Requirement field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementField {

    /**
     * Matched against the plan's source node ids. A field whose id no operation carries is left
     * out silently and does not enter skippedFields.
     */
    private String id;
    /**
     * Trimmed and lower-cased with the English locale before use, so "Amount " becomes "amount",
     * which also gives "famount" and "famountid" to the field's build context. A null or blank key
     * makes the field skipped.
     */
    private String fieldKey;
    /**
     * When null, the normalized field key is used as the field's name.
     */
    private String displayName;
    /**
     * A null value makes the field a TextField. With unknown enum values read as null, an
     * unrecognized type in the JSON also becomes a TextField.
     */
    private FieldDataType dataType;
    /**
     * Passed as is into the FieldBuildContext of the created field.
     */
    private boolean mustInput;
    private boolean enableNull;
    /**
     * Items may be maps, strings or other JSON values, so read them through resolveComboOptions
     * rather than directly.
     */
    private List<Object> comboValues;
    private String basedataNumber;
    private String basedataDisplayField;
    private String refBillNumber;
    private ItemStatus status;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public FieldDataType getDataType() { return dataType; }
    public void setDataType(FieldDataType dataType) { this.dataType = dataType; }

    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    public boolean isEnableNull() { return enableNull; }
    public void setEnableNull(boolean enableNull) { this.enableNull = enableNull; }

    public List<Object> getComboValues() { return comboValues; }
    public void setComboValues(List<Object> comboValues) { this.comboValues = comboValues; }

    public String getBasedataNumber() { return basedataNumber; }
    public void setBasedataNumber(String basedataNumber) { this.basedataNumber = basedataNumber; }

    public String getBasedataDisplayField() { return basedataDisplayField; }
    public void setBasedataDisplayField(String basedataDisplayField) { this.basedataDisplayField = basedataDisplayField; }

    public String getRefBillNumber() { return refBillNumber; }
    public void setRefBillNumber(String refBillNumber) { this.refBillNumber = refBillNumber; }

    public ItemStatus getStatus() { return status; }
    public void setStatus(ItemStatus status) { this.status = status; }

    /**
     * 将 comboValues 解析为选项列表：对象取 value/label，字符串按第一个冒号拆为 value 与 label，
     * 无冒号时 label 为空。空值项跳过。
     */
    public List<ComboOption> resolveComboOptions() {
        List<ComboOption> options = new ArrayList<>();
        // A null list gives an empty list, never null.
        if (comboValues == null) return options;
        for (Object v : comboValues) {
            ComboOption opt = new ComboOption();
            // A map without a "value" key leaves the value null, and the option is then dropped
            // below even if it has a label.
            if (v instanceof Map) {
                Object value = ((Map<?, ?>) v).get("value");
                Object label = ((Map<?, ?>) v).get("label");
                opt.setValue(value != null ? value.toString() : null);
                opt.setLabel(label != null ? label.toString() : null);
            } else if (v != null) {
                // Non-string items go through toString, so the number 3 becomes the value "3" with
                // no label.
                String s = v.toString();
                int colon = s.indexOf(':');
                // The test is colon > 0, not >= 0. So ":Red" keeps the whole text as its value
                // with a null label, "a:b:c" gives value "a" and label "b:c", and "red:" gives
                // value "red" and an empty label.
                opt.setValue(colon > 0 ? s.substring(0, colon) : s);
                opt.setLabel(colon > 0 ? s.substring(colon + 1) : null);
            }
            // A null item never sets a value, so it is dropped here. Repeated values are kept,
            // each as its own option.
            if (opt.getValue() != null && !opt.getValue().isEmpty()) options.add(opt);
        }
        return options;
    }
}
