/*
 * Holds a whole parsed requirement as a plain Jackson-bound bean: id, source and timing strings,
 * interaction mode and status enums, a version counter, lists of entities, relations, rules,
 * plugins, operations and property settings, and a pending summary, session summary and toolbar
 * definitions. Unknown JSON properties are ignored on read, so input with extra keys still binds.
 * No field is initialised, so every list, map and object reads as null until set and version reads
 * 0. The getters return the stored lists and map themselves, so changes made through them change
 * this artifact.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import kd.bos.designer.ai.model.enums.InteractionMode;
import kd.bos.designer.ai.model.enums.RequirementStatus;

/**
 * Root requirement artifact.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementArtifact {

    private String requirementId;
    private String sourceDoc;
    /**
     * Timestamps are kept as plain strings, and nothing here parses them or checks their format.
     */
    private String parsedAt;
    private InteractionMode mode;
    /**
     * As a primitive, version is 0 when the JSON leaves it out; a missing value and an explicit 0
     * look the same.
     */
    private int version;
    private RequirementStatus status;

    /**
     * Each of these lists is null rather than empty when the JSON omits it, so callers must check
     * for null before iterating.
     */
    private List<RequirementEntity> entities;
    private List<RequirementRelation> relations;
    private List<RequirementRule> rules;
    private List<RequirementPlugin> plugins;
    private List<RequirementOperation> operations;
    private List<RequirementPropertySetting> propertySettings;

    private PendingSummary pendingSummary;
    private String sessionSummary;
    private String lastModifiedAt;
    private String lastModifiedBy;

    /** Toolbar buttons. */
    private List<ToolbarButtonDef> toolbarButtons;

    /** Entry toolbar definitions, keyed by entry. */
    private Map<String, EntryToolbarDef> entryToolbar;

    // ========== Getters / Setters ==========

    public String getRequirementId() { return requirementId; }
    public void setRequirementId(String requirementId) { this.requirementId = requirementId; }

    public String getSourceDoc() { return sourceDoc; }
    public void setSourceDoc(String sourceDoc) { this.sourceDoc = sourceDoc; }

    public String getParsedAt() { return parsedAt; }
    public void setParsedAt(String parsedAt) { this.parsedAt = parsedAt; }

    public InteractionMode getMode() { return mode; }
    public void setMode(InteractionMode mode) { this.mode = mode; }

    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }

    public RequirementStatus getStatus() { return status; }
    public void setStatus(RequirementStatus status) { this.status = status; }

    public List<RequirementEntity> getEntities() { return entities; }
    public void setEntities(List<RequirementEntity> entities) { this.entities = entities; }

    public List<RequirementRelation> getRelations() { return relations; }
    public void setRelations(List<RequirementRelation> relations) { this.relations = relations; }

    public List<RequirementRule> getRules() { return rules; }
    public void setRules(List<RequirementRule> rules) { this.rules = rules; }

    public List<RequirementPlugin> getPlugins() { return plugins; }
    public void setPlugins(List<RequirementPlugin> plugins) { this.plugins = plugins; }

    public List<RequirementOperation> getOperations() { return operations; }
    public void setOperations(List<RequirementOperation> operations) { this.operations = operations; }

    public List<RequirementPropertySetting> getPropertySettings() { return propertySettings; }
    public void setPropertySettings(List<RequirementPropertySetting> propertySettings) { this.propertySettings = propertySettings; }

    public PendingSummary getPendingSummary() { return pendingSummary; }
    public void setPendingSummary(PendingSummary pendingSummary) { this.pendingSummary = pendingSummary; }

    public String getSessionSummary() { return sessionSummary; }
    public void setSessionSummary(String sessionSummary) { this.sessionSummary = sessionSummary; }

    public String getLastModifiedAt() { return lastModifiedAt; }
    public void setLastModifiedAt(String lastModifiedAt) { this.lastModifiedAt = lastModifiedAt; }

    public String getLastModifiedBy() { return lastModifiedBy; }
    public void setLastModifiedBy(String lastModifiedBy) { this.lastModifiedBy = lastModifiedBy; }

    public List<ToolbarButtonDef> getToolbarButtons() { return toolbarButtons; }
    public void setToolbarButtons(List<ToolbarButtonDef> toolbarButtons) { this.toolbarButtons = toolbarButtons; }

    /**
     * The map's key is the entry the toolbar belongs to, and each value holds that entry's button
     * list.
     */
    public Map<String, EntryToolbarDef> getEntryToolbar() { return entryToolbar; }
    public void setEntryToolbar(Map<String, EntryToolbarDef> entryToolbar) { this.entryToolbar = entryToolbar; }
}
