/*
 * Serves two POST endpoints under the form template path: one returns the public form template
 * list and one returns the business form template list. Both hand the request body to a single
 * FormTemplateService and wrap its result in the API envelope. A successful result becomes the
 * payload. Any other result becomes a failure that carries the service's own error code and
 * message, which are the codes declared on the class.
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

@ApiController(value = "devportal", desc = "表单模板管理")
@ApiMapping(value = "/ai-meta/form/template")
@ApiErrorCodes({
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "APP_NOT_FOUND", desc = "应用不存在"),
        @ApiErrorCode(code = "QUERY_TEMPLATE_FAIL", desc = "查询模板失败")
})
public class FormTemplateApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    // The service has no instance fields, so one shared instance per controller carries no state
    // between requests.
    private final FormTemplateService templateService = new FormTemplateService();

    @ApiPostMapping(value = "/public", desc = "获取公共模板列表")
    public CustomApiResult<@ApiResponseBody(value = "公共模板列表") FormTemplateListResult> getPublicTemplates(
            @NotNull @Valid @ApiRequestBody(value = "查询公共模板参数") FormTemplateParam param) {
        // The service does not throw for bad parameters, a missing app or a failed query. It
        // returns them inside the result, and the branch below turns them into a failed API
        // result.
        FormTemplateListResult result = templateService.getPublicTemplates(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    @ApiPostMapping(value = "/biz", desc = "获取业务模板列表")
    public CustomApiResult<@ApiResponseBody(value = "业务模板列表") FormTemplateListResult> getBizTemplates(
            @NotNull @Valid @ApiRequestBody(value = "查询业务模板参数") FormTemplateParam param) {
        // Uses the same mapping as the public endpoint. A business lookup can also fail with
        // APP_NOT_FOUND when bizAppNumber matches no app.
        FormTemplateListResult result = templateService.getBizTemplates(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }
}
