/*
 * Carries the answer to a query for an operation type's schema. It is either a failure with a
 * message, or a success holding the type key, its display name, whether it is an entity operation,
 * the parameter schema and the shared top-level property schema. It is normally built through the
 * success and fail factories, while the setters let a serializer or caller fill it field by field.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 操作类型 schema 查询结果。
 *
 * <p>包含以下四部分信息：
 * <ol>
 *   <li>结果成败：success + message</li>
 *   <li>操作类型：operationType + operationTypeName + entityOperation</li>
 *   <li>操作参数 schema：parameterSchema（parameter 字段内的参数结构）</li>
 *   <li>通用属性 schema：commonProperties（addOperation 顶层字段，所有操作类型共有）</li>
 * </ol>
 */
@ApiModel
public class OperationTypeSchemaResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("操作类型标识")
    private String operationType;

    @ApiParam("操作类型名称")
    private String operationTypeName;

    @ApiParam("是否为实体操作")
    private boolean entityOperation;

    @ApiParam("操作参数 schema（parameter 字段内的参数结构）")
    private OperationTypeSchema parameterSchema;

    /**
     * This field is typed OperationTypeSchema, but OperationTypeSchemaRegistry.getCommonProperties
     * returns a List of field schemas. That list has to be placed inside an OperationTypeSchema
     * before it can be stored here.
     */
    @ApiParam("所有操作类型共有的顶层属性 schema（在 addOperation 顶层字段中传入）")
    private OperationTypeSchema commonProperties;

    /**
     * Sets success to true and leaves message null. Every other field comes straight from the
     * arguments, and null arguments are stored unchecked.
     */
    public static OperationTypeSchemaResult success(String operationType,
                                                     String operationTypeName,
                                                     boolean entityOperation,
                                                     OperationTypeSchema parameterSchema,
                                                     OperationTypeSchema commonProperties) {
        OperationTypeSchemaResult result = new OperationTypeSchemaResult();
        result.success = true;
        result.operationType = operationType;
        result.operationTypeName = operationTypeName;
        result.entityOperation = entityOperation;
        result.parameterSchema = parameterSchema;
        result.commonProperties = commonProperties;
        return result;
    }

    /**
     * Only success (false) and message are set. operationType, operationTypeName, parameterSchema
     * and commonProperties stay null and entityOperation stays false, so readers must check
     * isSuccess before using them.
     */
    public static OperationTypeSchemaResult fail(String message) {
        OperationTypeSchemaResult result = new OperationTypeSchemaResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationTypeName() {
        return operationTypeName;
    }

    public void setOperationTypeName(String operationTypeName) {
        this.operationTypeName = operationTypeName;
    }

    public boolean isEntityOperation() {
        return entityOperation;
    }

    public void setEntityOperation(boolean entityOperation) {
        this.entityOperation = entityOperation;
    }

    public OperationTypeSchema getParameterSchema() {
        return parameterSchema;
    }

    public void setParameterSchema(OperationTypeSchema parameterSchema) {
        this.parameterSchema = parameterSchema;
    }

    public OperationTypeSchema getCommonProperties() {
        return commonProperties;
    }

    public void setCommonProperties(OperationTypeSchema commonProperties) {
        this.commonProperties = commonProperties;
    }
}
