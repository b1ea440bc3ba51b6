/*
 * A business rule the requirement describes, kept in the artifact as the model stated it: the
 * entity it belongs to, its text and how complex it is. Merging chunk artifacts appends rules.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import kd.bos.designer.ai.model.enums.RuleComplexity;

/**
 * Requirement rule.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementRule {

    private String id;
    private String entityId;
    private String description;
    private RuleComplexity complexity;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public RuleComplexity getComplexity() { return complexity; }
    public void setComplexity(RuleComplexity complexity) { this.complexity = complexity; }
}
