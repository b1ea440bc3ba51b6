/*
 * A plugin the requirement calls for: the entity it serves, its kind and what it should do.
 * Merging chunk artifacts appends plugins.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import kd.bos.designer.ai.model.enums.PluginType;

/**
 * Requirement plugin.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementPlugin {

    private String id;
    private String entityId;
    private PluginType type;
    private String description;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    public PluginType getType() { return type; }
    public void setType(PluginType type) { this.type = type; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
