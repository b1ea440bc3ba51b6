/*
 * Exposes HTTP POST endpoints that inspect and edit the operations defined in a form's metadata.
 * Each one is a thin wrapper around a static call on MetaOperationService. Every method takes a
 * validated request body and passes it, or some of its fields, to the service. It then turns the
 * service result into a CustomApiResult: on success it wraps the whole result object, and on
 * failure it reports the result's message under a fixed error code. The class holds no state and
 * does no checking beyond bean validation, so calls may come in any order.
 */
package kd.bos.designer.property.operation;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 元数据操作管理API Controller
 * <p>
 * 提供查询指定表单可用的操作类型列表和参数schema，以及操作的增删改查能力。
 *
 */
@ApiController(value = "devportal", desc = "元数据操作管理")
@ApiMapping("/ai-meta/operation")
@ApiErrorCodes({
        // These codes are declared for the API description; the methods of this class return only
        // PARAM_INVALID, the three *_OPERATION_FAIL codes and, on delete, OPERATION_REFERENCED.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "NO_PERMISSION", desc = "无编辑权限"),
        @ApiErrorCode(code = "ADD_OPERATION_FAIL", desc = "添加操作失败"),
        @ApiErrorCode(code = "UPDATE_OPERATION_FAIL", desc = "修改操作失败"),
        @ApiErrorCode(code = "DELETE_OPERATION_FAIL", desc = "删除操作失败")
})
public class MetaOperationApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 查询指定表单可用的操作类型列表
     *
     * @param param 包含 formNumber 的查询参数
     * @return 操作类型列表
     */
    @ApiPostMapping(value = "/listOperationTypes", desc = "查询指定表单可用的操作类型列表")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在")
    })
    public CustomApiResult<@ApiResponseBody("操作类型列表") OperationTypeListResult>
    listOperationTypes(
            @NotNull @Valid @ApiRequestBody("查询参数") OperationTypeListParam param) {
        // The @NotNull and @Valid marks ask bean validation to reject a missing body and to check
        // the body's own constraints before this call, so when validation runs the service
        // receives a non-null param.
        OperationTypeListResult result = MetaOperationService.listAvailableOperationTypes(param);
        // Failure is read from the result's own flag; any exception the service throws is not
        // caught here and leaves this method unchanged.
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // Whatever the cause, the client sees PARAM_INVALID and has to read the message text to
        // tell one cause from another.
        return CustomApiResult.fail("PARAM_INVALID", result.getMessage());
    }

    /**
     * 查询指定操作类型的参数schema
     *
     * @param param 查询参数
     * @return 参数schema定义
     */
    @ApiPostMapping(value = "/getOperationTypeSchema", desc = "查询指定操作类型的参数schema")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "OP_TYPE_NOT_FOUND", desc = "操作类型不适用于当前表单")
    })
    public CustomApiResult<@ApiResponseBody("操作类型参数schema") OperationTypeSchemaResult>
    getOperationTypeSchema(
            @NotNull @Valid @ApiRequestBody("查询参数") OperationTypeSchemaParam param) {
        // Same shape as listOperationTypes: the whole param goes to the service, and on success
        // the schema result object is returned unchanged.
        OperationTypeSchemaResult result = MetaOperationService.getOperationTypeSchema(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // Any failure, including one about the operation type, is reported as PARAM_INVALID with
        // the service's message.
        return CustomApiResult.fail("PARAM_INVALID", result.getMessage());
    }

    /**
     * 添加操作到指定表单元数据
     *
     * @param param 添加操作参数
     * @return 添加操作结果
     */
    @ApiPostMapping(value = "/addOperation", desc = "添加操作到指定表单元数据")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
            @ApiErrorCode(code = "OPERATION_EXISTS", desc = "操作Key已存在")
    })
    public CustomApiResult<@ApiResponseBody("添加操作结果") OperationAddResult>
    addOperation(
            @NotNull @Valid @ApiRequestBody("添加操作参数") OperationAddParam param) {
        // This method passes the full OperationAddParam to the service without changing it,
        // including the loosely typed plugin, validation and parameter maps.
        OperationAddResult result = MetaOperationService.addOperation(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // Every failure to add is mapped to ADD_OPERATION_FAIL, so different causes differ only in
        // the message text.
        return CustomApiResult.fail("ADD_OPERATION_FAIL", result.getMessage());
    }

    /**
     * 修改指定表单元数据中的操作
     *
     * @param param 修改操作参数
     * @return 修改结果
     */
    @ApiPostMapping(value = "/updateOperation", desc = "修改指定表单元数据中的操作")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
            @ApiErrorCode(code = "OPERATION_NOT_FOUND", desc = "操作不存在")
    })
    public CustomApiResult<@ApiResponseBody("修改操作结果") OperationModifyResult>
    updateOperation(
            @NotNull @Valid @ApiRequestBody("修改操作参数") OperationUpdateParam param) {
        // Update and delete both return OperationModifyResult, so clients can read both outcomes
        // the same way.
        OperationModifyResult result = MetaOperationService.updateOperation(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // Any update failure becomes UPDATE_OPERATION_FAIL, whatever the service reports as the
        // cause.
        return CustomApiResult.fail("UPDATE_OPERATION_FAIL", result.getMessage());
    }

    /**
     * 删除指定表单元数据中的操作
     *
     * @param param 删除操作参数
     * @return 删除结果
     */
    @ApiPostMapping(value = "/deleteOperation", desc = "删除指定表单元数据中的操作")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
            @ApiErrorCode(code = "OPERATION_NOT_FOUND", desc = "操作不存在"),
            @ApiErrorCode(code = "OPERATION_REFERENCED", desc = "操作被控件引用，不允许删除"),
            @ApiErrorCode(code = "ISV_LOCK", desc = "操作属于标准产品，扩展控制不允许删除")
    })
    public CustomApiResult<@ApiResponseBody("删除操作结果") OperationModifyResult>
    deleteOperation(
            @NotNull @Valid @ApiRequestBody("删除操作参数") OperationDeleteParam param) {
        // Deletion goes through the same success check; this method adds no reference check or
        // lock check of its own.
        OperationModifyResult result = MetaOperationService.deleteOperation(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // A referenced operation is reported as OPERATION_REFERENCED; every other delete failure
        // as DELETE_OPERATION_FAIL, told apart only by the message.
        return CustomApiResult.fail(result.getErrorCode() != null ? result.getErrorCode() : "DELETE_OPERATION_FAIL", result.getMessage());
    }

    /**
     * 查询表单上已有的操作实例列表
     *
     * @param param 包含 formNumber 的查询参数
     * @return 操作列表
     */
    @ApiPostMapping(value = "/listOperations", desc = "查询表单上已有的操作实例列表")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在")
    })
    public CustomApiResult<@ApiResponseBody("操作列表") OperationListResult>
    listOperations(
            @NotNull @Valid @ApiRequestBody("查询参数") OperationTypeListParam param) {
        // Reuses OperationTypeListParam as the body but passes on only its formNumber string, so
        // this endpoint ignores any other field in that body.
        OperationListResult result = MetaOperationService.listOperations(param.getFormNumber());
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("PARAM_INVALID", result.getMessage());
    }

    /**
     * 查询单个操作的完整详情
     *
     * @param param 包含 formNumber 和 operationKey 的查询参数
     * @return 操作详情
     */
    @ApiPostMapping(value = "/getOperation", desc = "查询单个操作的完整详情")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "OPERATION_NOT_FOUND", desc = "操作不存在")
    })
    public CustomApiResult<@ApiResponseBody("操作详情") OperationDetailResult>
    getOperation(
            @NotNull @Valid @ApiRequestBody("查询参数") OperationDetailParam param) {
        // Takes formNumber and operationKey out of the body and passes them as two separate
        // arguments; this method checks neither of them for null or blank.
        OperationDetailResult result = MetaOperationService.getOperation(param.getFormNumber(), param.getOperationKey());
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // Any lookup failure is reported as PARAM_INVALID with the service's message.
        return CustomApiResult.fail("PARAM_INVALID", result.getMessage());
    }
}
