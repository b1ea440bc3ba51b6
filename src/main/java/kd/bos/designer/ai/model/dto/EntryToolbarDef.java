/*
 * Holds the list of toolbar buttons for one entry; RequirementArtifact keys these beans by entry
 * in its entryToolbar map, and unknown JSON properties are ignored when binding.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Entry-level toolbar definition.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntryToolbarDef {

    /** Entry buttons. */
    private List<ToolbarButtonDef> buttons;

    public List<ToolbarButtonDef> getButtons() {
        return buttons;
    }

    public void setButtons(List<ToolbarButtonDef> buttons) {
        this.buttons = buttons;
    }
}
