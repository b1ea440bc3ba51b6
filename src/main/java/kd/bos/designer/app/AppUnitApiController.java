/*
 * Serves five POST endpoints that create, change, delete, read and list the function groups of an
 * application. Each handler takes a request body that must be non-null and is run through bean
 * validation. It passes that body to one shared AppUnitService and maps the service's result
 * object onto the API envelope. A successful result is returned whole inside
 * CustomApiResult.success, while a failed one is reduced to its error code and message. The
 * handlers keep no state of their own between calls.
 */
package kd.bos.designer.app;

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

@ApiController(value = "devportal", desc = "功能分组管理")
@ApiMapping("/ai-meta/app/unit")
@ApiErrorCodes({
    // Catalog of error codes the endpoints can report. Every fail branch forwards the service's
    // error code unchanged, so any new code the service produces belongs in this list to keep the
    // API description complete.
    @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
    @ApiErrorCode(code = "NO_PERMISSION", desc = "无操作权限"),
    @ApiErrorCode(code = "ADD_UNIT_FAIL", desc = "新增功能分组失败"),
    @ApiErrorCode(code = "UPDATE_UNIT_FAIL", desc = "修改功能分组失败"),
    @ApiErrorCode(code = "DELETE_UNIT_FAIL", desc = "删除功能分组失败"),
    @ApiErrorCode(code = "GET_UNIT_FAIL", desc = "查询功能分组详情失败"),
    @ApiErrorCode(code = "LIST_UNIT_FAIL", desc = "查询功能分组列表失败"),
    @ApiErrorCode(code = "UNIT_NOT_FOUND", desc = "功能分组不存在"),
    @ApiErrorCode(code = "APP_NOT_FOUND", desc = "应用不存在"),
    @ApiErrorCode(code = "ENV_NOT_ALLOWED", desc = "环境不允许操作")
})
public class AppUnitApiController {

    // Created once per controller instance and used by every handler, so all requests served by
    // the same controller go through this one service object.
    private final AppUnitService unitService = new AppUnitService();

    @ApiPostMapping(value = "/add", desc = "新增功能分组")
    public CustomApiResult<@ApiResponseBody("新增功能分组结果") AppUnitResult> addUnit(@NotNull @Valid @ApiRequestBody("新增功能分组参数") AppUnitAddParam param) {
        AppUnitResult result = unitService.addUnit(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            // On failure only the code and message reach the caller, and every other field of the
            // result object is dropped here.
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    @ApiPostMapping(value = "/update", desc = "修改功能分组")
    public CustomApiResult<@ApiResponseBody("修改功能分组结果") AppUnitResult> updateUnit(@NotNull @Valid @ApiRequestBody("修改功能分组参数") AppUnitUpdateParam param) {
        AppUnitResult result = unitService.updateUnit(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    @ApiPostMapping(value = "/delete", desc = "删除功能分组")
    public CustomApiResult<@ApiResponseBody("删除功能分组结果") AppUnitResult> deleteUnit(@NotNull @Valid @ApiRequestBody("删除功能分组参数") AppUnitDeleteParam param) {
        AppUnitResult result = unitService.deleteUnit(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    @ApiPostMapping(value = "/get", desc = "查询功能分组详情")
    public CustomApiResult<@ApiResponseBody("功能分组详情结果") AppUnitDetailResult> getUnit(@NotNull @Valid @ApiRequestBody("查询功能分组参数") AppUnitGetParam param) {
        AppUnitDetailResult result = unitService.getUnit(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    @ApiPostMapping(value = "/list", desc = "查询功能分组列表")
    public CustomApiResult<@ApiResponseBody("功能分组列表结果") AppUnitListResult> listUnits(@NotNull @Valid @ApiRequestBody("查询功能分组列表参数") AppUnitListParam param) {
        // The list result has its own isSuccess, getErrorCode and getMessage, and that is what
        // lets this handler use the same mapping as the others.
        AppUnitListResult result = unitService.listUnits(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }
}
