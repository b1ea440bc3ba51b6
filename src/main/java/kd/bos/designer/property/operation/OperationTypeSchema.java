/*
 * Serializable bean carrying an operation-type key, a description and its list of field schemas.
 * It can be filled through the three-argument constructor or through the no-argument constructor
 * plus setters.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Schema result containing the field definitions for a specific operation type.
 */
@ApiModel
public class OperationTypeSchema implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("操作类型标识")
    private String operationType;

    @ApiParam("schema 描述，如 '提交操作参数（SaveParameter）'")
    private String description;

    @ApiParam("参数字段列表")
    private List<OperationParamFieldSchema> fields;

    /**
     * Leaves all three fields null for bean-style population.
     */
    public OperationTypeSchema() {
    }

    /**
     * All three arguments are stored by reference, and the field list is not copied.
     */
    public OperationTypeSchema(String operationType, String description,
                               List<OperationParamFieldSchema> fields) {
        this.operationType = operationType;
        this.description = description;
        this.fields = fields;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<OperationParamFieldSchema> getFields() {
        return fields;
    }

    public void setFields(List<OperationParamFieldSchema> fields) {
        this.fields = fields;
    }
}
