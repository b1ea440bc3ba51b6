/*
 * Exposes REST endpoints for application management: create, update, delete, get, extend, publish,
 * listing database shard instances, and listing all clouds with their apps. Every endpoint
 * delegates to one AppService held by the controller. It converts the service's result into a
 * CustomApiResult: success wraps the result object, and failure forwards the service's error code
 * and message. The listing of all clouds first validates the locale and returns early on an
 * invalid one. The annotation block declares the error codes these endpoints can report.
 */
package kd.bos.designer.app;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.designer.common.util.LocaleContextUtil;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 应用管理统一API
 * <p>
 * 提供应用的增删改查、启用/禁用、扩展等操作。
 * </p>
 *
 * @see AppService
 */
@ApiController(value = "devportal", desc = "应用管理")
@ApiMapping("/ai-meta/app")
@ApiErrorCodes({
        // These codes document the failures callers may see; the codes themselves are produced by
        // AppService or by the literal strings in this class.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "NO_PERMISSION", desc = "无操作权限"),
        @ApiErrorCode(code = "APP_NOT_FOUND", desc = "应用不存在"),
        @ApiErrorCode(code = "CLOUD_NOT_FOUND", desc = "业务云不存在"),
        @ApiErrorCode(code = "CREATE_APP_FAIL", desc = "新增应用失败"),
        @ApiErrorCode(code = "UPDATE_APP_FAIL", desc = "修改应用失败"),
        @ApiErrorCode(code = "DELETE_APP_FAIL", desc = "删除应用失败"),
        @ApiErrorCode(code = "EXTEND_APP_FAIL", desc = "扩展应用失败"),
        @ApiErrorCode(code = "PUBLISH_APP_FAIL", desc = "启用/禁用失败"),
        @ApiErrorCode(code = "ENV_NOT_ALLOWED", desc = "环境不允许操作"),
        @ApiErrorCode(code = "APP_NOT_DELETABLE", desc = "应用不允许删除"),
        @ApiErrorCode(code = "LIST_DB_FAIL", desc = "查询分库列表失败"),
        @ApiErrorCode(code = "LIST_CLOUD_APP_FAIL", desc = "查询云-应用列表失败")
})
public class AppApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    // The controller has no per-request state, so one service instance is reused by every call on
    // this controller.
    private final AppService appService = new AppService();

    /**
     * 新增应用
     */
    @ApiPostMapping(value = "/create", desc = "新增应用")
    public CustomApiResult<@ApiResponseBody("新增应用结果") AppResult> createApp(
            @NotNull @Valid @ApiRequestBody("新增应用参数") AppCreateParam param) {
        // Request bodies are declared @NotNull and @Valid, so by the time the service runs the
        // parameter object has passed bean validation.
        AppResult result = appService.createApp(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // The error code and message come straight from the service result, so the failure code
        // the caller sees is whatever AppService put there.
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 修改应用
     */
    @ApiPostMapping(value = "/update", desc = "修改应用")
    public CustomApiResult<@ApiResponseBody("修改应用结果") AppResult> updateApp(
            @NotNull @Valid @ApiRequestBody("修改应用参数") AppUpdateParam param) {
        AppResult result = appService.updateApp(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 删除应用
     */
    @ApiPostMapping(value = "/delete", desc = "删除应用")
    public CustomApiResult<@ApiResponseBody("删除应用结果") AppResult> deleteApp(
            @NotNull @Valid @ApiRequestBody("删除应用参数") AppDeleteParam param) {
        AppResult result = appService.deleteApp(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // A service failure on delete returns its own error code unchanged, for example a code
        // from the declared list above.
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 查询应用详情
     */
    @ApiPostMapping(value = "/get", desc = "查询应用详情")
    public CustomApiResult<@ApiResponseBody("查询应用详情结果") AppDetailResult> getApp(
            @NotNull @Valid @ApiRequestBody("查询应用参数") AppGetParam param) {
        AppDetailResult result = appService.getApp(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 扩展应用
     */
    @ApiPostMapping(value = "/extend", desc = "扩展应用")
    public CustomApiResult<@ApiResponseBody("扩展应用结果") AppResult> extendApp(
            @NotNull @Valid @ApiRequestBody("扩展应用参数") AppExtendParam param) {
        AppResult result = appService.extendApp(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // The same success-or-forward pattern as create; the whole result object becomes the
        // response data on success.
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 启用/禁用应用
     */
    @ApiPostMapping(value = "/publish", desc = "启用/禁用应用")
    public CustomApiResult<@ApiResponseBody("启用/禁用应用结果") AppResult> publishApp(
            @NotNull @Valid @ApiRequestBody("启用/禁用应用参数") AppPublishParam param) {
        AppResult result = appService.publishApp(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 查询可用的数据库分库实例列表
     */
    @ApiPostMapping(value = "/listDbInstances", desc = "查询可用数据库分库实例列表")
    public CustomApiResult<@ApiResponseBody("分库实例列表") List<Map<String, String>>> listDbInstances() {
        // The service reports this listing as a loose map rather than a result type: "success"
        // carries the status, "data" the list and "message" the error text.
        Map<String, Object> result = appService.listDbInstances();
        // Boolean.TRUE.equals treats a missing or non-Boolean "success" entry as failure instead
        // of throwing.
        if (Boolean.TRUE.equals(result.get("success"))) {
            return CustomApiResult.success(
                    (List<Map<String, String>>) result.get("data"));
        }
        // Unlike the other endpoints, the error code here is fixed as LIST_DB_FAIL rather than
        // taken from the service.
        return CustomApiResult.fail("LIST_DB_FAIL", (String) result.get("message"));
    }

    /**
     * 查询所有云及云下应用
     *
     * @param locale  语种标识（zh_CN/en_US/zh_TW）
     * @param isOwner 是否仅查询当前开发商的应用，默认false
     * @return 所有云及应用列表
     */
    @ApiGetMapping(value = "/listAll", desc = "查询所有云及云下应用")
    public CustomApiResult<@ApiResponseBody("云-应用列表查询结果") CloudAppListResult> listAllCloudsAndApps(
            @ApiParam("语种标识(zh_CN/en_US/zh_TW)，为空时使用当前环境语种") String locale,
            @ApiParam("是否仅查询当前开发商的应用，默认false") Boolean isOwner) {

        // 校验语种标识
        CustomApiResult<CloudAppListResult> localeError = LocaleContextUtil.validateLocale(locale);
        // validateLocale returns null when the locale is acceptable and a ready failure result
        // otherwise, which is returned as is.
        if (localeError != null) {
            return localeError;
        }

        // A missing isOwner parameter counts as false, so by default apps from all developers are
        // listed.
        boolean owner = isOwner != null && isOwner;
        // The locale is passed on as received, including when it is blank, which the parameter
        // description says means the current environment language.
        CloudAppListResult result = appService.listAllCloudsAndApps(locale, owner);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }
}
