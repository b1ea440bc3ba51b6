/*
 * One entity of a requirement artifact: a bill, a base data or an entry, with its fields. Bound by
 * Jackson from the model's JSON; unknown properties are ignored. parentEntityId names the entity an
 * entry belongs to. A PENDING status keeps the entity out of the modeling plan.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import kd.bos.designer.ai.model.enums.EntityType;
import kd.bos.designer.ai.model.enums.ItemStatus;

/**
 * Requirement entity.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequirementEntity {

    private String id;
    private String entityKey;
    private String displayName;
    private EntityType type;
    private String parentEntityId;
    private String tableName;
    private ItemStatus status;
    private List<RequirementField> fields;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    public EntityType getType() { return type; }
    public void setType(EntityType type) { this.type = type; }

    public String getParentEntityId() { return parentEntityId; }
    public void setParentEntityId(String parentEntityId) { this.parentEntityId = parentEntityId; }

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }

    public ItemStatus getStatus() { return status; }
    public void setStatus(ItemStatus status) { this.status = status; }

    public List<RequirementField> getFields() { return fields; }
    public void setFields(List<RequirementField> fields) { this.fields = fields; }
}
