/*
 * One option of a combo-type requirement field: the stored value and the label shown for it.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Combo option.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComboOption {

    private String value;
    private String label;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
