/*
 * An operation (such as save, submit or audit) the requirement asks for on an entity.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Requirement operation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementOperation {

    private String id;
    private String entityId;
    private String operationKey;
    private String name;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }

    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
