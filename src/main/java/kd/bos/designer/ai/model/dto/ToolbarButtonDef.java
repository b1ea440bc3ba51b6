/*
 * One toolbar button of a requirement: its key, caption and the operation it runs. Used for the
 * form toolbar and, through EntryToolbarDef, for entry toolbars.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Toolbar button definition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ToolbarButtonDef {

    private String key;
    private String name;
    private String operationKey;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
}
