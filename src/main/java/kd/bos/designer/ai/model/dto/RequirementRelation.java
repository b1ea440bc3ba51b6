/*
 * A relation between two requirement entities, named by their ids. Merging chunk artifacts treats
 * two relations with the same from, type and to as one.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import kd.bos.designer.ai.model.enums.RelationType;

/**
 * Requirement relation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementRelation {

    private String fromEntityId;
    private String toEntityId;
    private RelationType type;

    public String getFromEntityId() { return fromEntityId; }
    public void setFromEntityId(String fromEntityId) { this.fromEntityId = fromEntityId; }

    public String getToEntityId() { return toEntityId; }
    public void setToEntityId(String toEntityId) { this.toEntityId = toEntityId; }

    public RelationType getType() { return type; }
    public void setType(RelationType type) { this.type = type; }
}
