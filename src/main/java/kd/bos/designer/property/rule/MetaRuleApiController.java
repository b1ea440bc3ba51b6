/*
 * Exposes add, batch add, update, delete and list operations for form metadata rules, plus a
 * function list, as OpenAPI POST endpoints. Each method passes its validated request body to a
 * static MetaRuleService or FunctionService call and turns the returned result object into a
 * CustomApiResult. For single rules, listing and functions, isSuccess decides the outcome: success
 * wraps the whole result, and failure becomes one fixed error code that carries the service's
 * message. The controller holds no state between calls, and every endpoint works on its own.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 元数据规则管理 OpenApi Controller
 * 提供基于 OpenApi 协议的元数据规则增删改查能力
 */
@ApiController(value = "devportal", desc = "元数据规则管理")
@ApiMapping("/ai-meta/rule")
@ApiErrorCodes({
        // These class-level codes are shared by all endpoints. Of them, PARAM_INVALID is what
        // listRules returns on failure and NO_PERMISSION is what listFunctions returns when no
        // developer is registered.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "NO_PERMISSION", desc = "无编辑权限"),
        @ApiErrorCode(code = "ADD_RULE_FAIL", desc = "添加规则失败"),
        @ApiErrorCode(code = "BATCH_ADD_RULE_FAIL", desc = "批量添加规则失败"),
        @ApiErrorCode(code = "UPDATE_RULE_FAIL", desc = "修改规则失败"),
        @ApiErrorCode(code = "DELETE_RULE_FAIL", desc = "删除规则失败"),
        @ApiErrorCode(code = "QUERY_FUNCTION_FAIL", desc = "查询函数列表失败")
})
public class MetaRuleApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    // ==================== 规则管理 ====================

    /**
     * 添加规则（单条）
     *
     * @param param 添加规则入参
     * @return 规则结果
     */
    @ApiPostMapping(value = "/addRule", desc = "添加规则到指定表单元数据")
    @ApiErrorCodes({@ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
            @ApiErrorCode(code = "ITEM_NOT_SUPPORT_RULE", desc = "该节点不支持添加规则")})
    public CustomApiResult<@ApiResponseBody("添加规则结果") RuleResult> addRule(
            @NotNull @Valid @ApiRequestBody("添加规则参数") RuleAddParam param) {
        // The service does the whole job. Whatever the cause, a failed result is reported under
        // ADD_RULE_FAIL, so the specific reason reaches the caller only through the service's
        // message text.
        RuleResult result = MetaRuleService.addRule(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("ADD_RULE_FAIL", result.getMessage());
    }

    /**
     * 批量添加规则
     *
     * @param param 批量添加规则入参
     * @return 批量添加结果
     */
    @ApiPostMapping(value = "/addRulesBatch", desc = "批量添加规则到指定表单元数据")
    @ApiErrorCodes({@ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
            @ApiErrorCode(code = "ITEM_NOT_SUPPORT_RULE", desc = "该节点不支持添加规则")})
    public CustomApiResult<@ApiResponseBody("批量添加规则结果") BatchRuleResult> addRulesBatch(
            @NotNull @Valid @ApiRequestBody("批量添加规则参数") BatchRuleAddParam param) {
        // The form number and rule list are unpacked and passed separately. The result is wrapped
        // as success with no isSuccess check, so callers must inspect BatchRuleResult itself to
        // learn what the service reported.
        BatchRuleResult result = MetaRuleService.addRulesBatch(param.getFormNumber(), param.getRules());
        return CustomApiResult.success(result);
    }

    /**
     * 修改规则
     *
     * @param param 修改规则入参
     * @return 规则结果
     */
    @ApiPostMapping(value = "/updateRule", desc = "修改指定规则的内容")
    @ApiErrorCodes({@ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
            @ApiErrorCode(code = "RULE_NOT_FOUND", desc = "规则不存在")})
    public CustomApiResult<@ApiResponseBody("修改规则结果") RuleResult> updateRule(
            @NotNull @Valid @ApiRequestBody("修改规则参数") RuleUpdateParam param) {
        // The whole update param goes to the service. Any failure is mapped to UPDATE_RULE_FAIL
        // with the service's message.
        RuleResult result = MetaRuleService.updateRule(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("UPDATE_RULE_FAIL", result.getMessage());
    }

    /**
     * 删除规则
     *
     * @param param 删除规则入参
     * @return 规则结果
     */
    @ApiPostMapping(value = "/deleteRule", desc = "删除指定规则")
    @ApiErrorCodes({@ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
            @ApiErrorCode(code = "RULE_NOT_FOUND", desc = "规则不存在")})
    public CustomApiResult<@ApiResponseBody("删除规则结果") RuleResult> deleteRule(
            @NotNull @Valid @ApiRequestBody("删除规则参数") RuleDeleteParam param) {
        // Deletion follows the same pattern. A failed result always becomes DELETE_RULE_FAIL
        // carrying the service's message.
        RuleResult result = MetaRuleService.deleteRule(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("DELETE_RULE_FAIL", result.getMessage());
    }

    /**
     * 查询表单上已有的规则列表
     *
     * @param param 查询参数
     * @return 规则列表
     */
    @ApiPostMapping(value = "/listRules", desc = "查询表单上已有的规则列表")
    @ApiErrorCodes({@ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在")})
    public CustomApiResult<@ApiResponseBody("规则列表") RuleListResult> listRules(
            @NotNull @Valid @ApiRequestBody("查询参数") RuleListParam param) {
        // ruleType may be null here, because only formNumber is @NotBlank in RuleListParam. A
        // failure from the service is reported under PARAM_INVALID.
        RuleListResult result = MetaRuleService.listRules(param.getFormNumber(), param.getRuleType());
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("PARAM_INVALID", result.getMessage());
    }

    /**
     * 查询苍穹平台可用的函数列表
     *
     * @param param 查询参数
     * @return 函数列表
     */
    @ApiPostMapping(value = "/listFunctions", desc = "查询苍穹平台可用的函数列表")
    @ApiErrorCodes({@ApiErrorCode(code = "QUERY_FUNCTION_FAIL", desc = "查询函数列表失败")})
    public CustomApiResult<@ApiResponseBody("函数列表") FunctionListResult> listFunctions(
            @Valid @ApiRequestBody("查询参数") FunctionListParam param) {
        // 检查当前数据中心是否注册了开发商
        String currentIsv = MetadataUtil.getCurrentIsv();
        // This gate runs before any service call. A blank developer value returns NO_PERMISSION
        // with a localized message, and FunctionService is never reached.
        if (StringUtils.isBlank(currentIsv)) {
            return CustomApiResult.fail("NO_PERMISSION",
                ResManager.loadKDString("当前数据中心未注册开发商。", "MetadataUtil_20", "bos-designer-ai", new Object[0]));
        }

        // This parameter has @Valid but no @NotNull, and Bean Validation does not reject a null
        // object under @Valid. So a missing body is not stopped by validation on this endpoint.
        FunctionListResult result = FunctionService.listFunctions(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("QUERY_FUNCTION_FAIL", result.getMessage());
    }

}
