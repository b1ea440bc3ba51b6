/*
 * A property value the requirement sets on an entity or field, named by the node id.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Requirement property setting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementPropertySetting {

    private String targetId;
    private String property;
    private Object value;

    public String getTargetId() { return targetId; }
    public void setTargetId(String targetId) { this.targetId = targetId; }

    public String getProperty() { return property; }
    public void setProperty(String property) { this.property = property; }

    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
