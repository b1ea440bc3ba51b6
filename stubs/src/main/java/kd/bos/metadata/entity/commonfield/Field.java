/* Stand-in for the host platform: a field of an entity. */
package kd.bos.metadata.entity.commonfield;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.Features;
import kd.bos.metadata.entity.EntityItem;

public abstract class Field<T> extends EntityItem<T> {

    private static final long serialVersionUID = 1L;

    private Features features;
    private String fieldName;
    private String isv;
    private boolean mustInput;
    private Map<String, Object> mustInputCondition = new HashMap<>();
    private String suffix;

    public Features getFeatures() { return features; }
    public void setFeatures(Features features) { this.features = features; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getIsv() { return isv; }
    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
    public void setMustInputCondition(Map<String, Object> mustInputCondition) { this.mustInputCondition = mustInputCondition; }
    public String getSuffix() { return suffix; }
}
