/*
 * Exposes a POST endpoint under /ai-meta/form that deletes a form. The request body is validated,
 * passed to the controller's single FormDeleteService, and the returned FormDeleteResult becomes a
 * success or failure CustomApiResult; @ApiErrorCodes lists the codes a failure may carry.
 */
package kd.bos.designer.form;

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

@ApiController(value = "devportal", desc = "表单管理")
@ApiMapping("/ai-meta/form")
@ApiErrorCodes({
    @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
    @ApiErrorCode(code = "NO_PERMISSION", desc = "无编辑权限"),
    @ApiErrorCode(code = "DELETE_FORM_FAIL", desc = "删除表单失败"),
    @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
    @ApiErrorCode(code = "APP_NOT_FOUND", desc = "应用不存在"),
    @ApiErrorCode(code = "FORM_IN_USE", desc = "表单被引用，不能删除"),
    @ApiErrorCode(code = "FORM_NOT_DELETABLE", desc = "表单不允许删除")
})
public class FormDeleteApiController implements Serializable {
    private static final long serialVersionUID = 1L;

    // Created once per controller instance and reused for every request.
    private final FormDeleteService deleteService = new FormDeleteService();

    /**
     * 删除表单
     *
     * @param param 删除表单参数
     * @return 删除结果
     */
    @ApiPostMapping(value = "/delete", desc = "删除表单")
    public CustomApiResult<@ApiResponseBody("删除表单结果") FormDeleteResult> deleteForm(@NotNull @Valid @ApiRequestBody("删除表单参数") FormDeleteParam param) {
        // The service must return a non-null result, or the isSuccess call below throws.
        FormDeleteResult result = deleteService.deleteForm(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // The result's own error code and message pass through unchanged, so the caller sees
        // exactly what the service set.
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }
}
