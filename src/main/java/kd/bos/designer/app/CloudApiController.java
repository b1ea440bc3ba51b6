/*
 * Exposes create, update and delete of business clouds as three POST endpoints, each handing its
 * validated body to one shared CloudService. All three follow the same path. The service returns a
 * CloudResult, and its success flag decides between two outcomes: the whole result is wrapped as a
 * success response, or only its error code and message are passed on as a failure. Beyond that
 * service the controller holds no state, so the endpoints need no particular call order.
 */
package kd.bos.designer.app;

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
 * 业务云管理接口控制器
 * <p>
 * 基于自定义开放API框架实现，提供业务云的新增、修改、删除接口，具体处理交由 CloudService。
 */

@ApiController(value = "devportal", desc = "业务云管理")
@ApiMapping("/ai-meta/cloud")
@ApiErrorCodes({
    // These are the codes the interface declares; the endpoints never create codes themselves but
    // forward CloudResult.getErrorCode() unchanged.
    @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
    @ApiErrorCode(code = "NO_PERMISSION", desc = "无操作权限"),
    @ApiErrorCode(code = "CLOUD_NOT_FOUND", desc = "业务云不存在"),
    @ApiErrorCode(code = "CREATE_CLOUD_FAIL", desc = "新增业务云失败"),
    @ApiErrorCode(code = "UPDATE_CLOUD_FAIL", desc = "修改业务云失败"),
    @ApiErrorCode(code = "DELETE_CLOUD_FAIL", desc = "删除业务云失败"),
    @ApiErrorCode(code = "CLOUD_NOT_DELETABLE", desc = "业务云不允许删除"),
    @ApiErrorCode(code = "ENV_NOT_ALLOWED", desc = "环境不允许操作")
})
public class CloudApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    // Created once per controller instance and used by all three endpoints.
    private final CloudService cloudService = new CloudService();

    /**
     * 新增业务云
     *
     * @param param 新增业务云参数
     * @return 创建结果
     */
    @ApiPostMapping(value = "/create", desc = "新增业务云")
    public CustomApiResult<@ApiResponseBody("新增业务云结果") CloudResult> createCloud(
            @NotNull @Valid @ApiRequestBody("新增业务云参数") CloudCreateParam param) {
        // The result is dereferenced with no null check, so createCloud must always return a
        // CloudResult, failures included.
        CloudResult result = cloudService.createCloud(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // On failure the CloudResult body is dropped and callers see only the code and message, so
        // any id or number the service set is not returned.
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 修改业务云
     *
     * @param param 修改业务云参数
     * @return 修改结果
     */
    @ApiPostMapping(value = "/update", desc = "修改业务云")
    public CustomApiResult<@ApiResponseBody("修改业务云结果") CloudResult> updateCloud(
            @NotNull @Valid @ApiRequestBody("修改业务云参数") CloudUpdateParam param) {
        CloudResult result = cloudService.updateCloud(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 删除业务云
     *
     * @param param 删除业务云参数
     * @return 删除结果
     */
    @ApiPostMapping(value = "/delete", desc = "删除业务云")
    public CustomApiResult<@ApiResponseBody("删除业务云结果") CloudResult> deleteCloud(
            @NotNull @Valid @ApiRequestBody("删除业务云参数") CloudDeleteParam param) {
        CloudResult result = cloudService.deleteCloud(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

}
