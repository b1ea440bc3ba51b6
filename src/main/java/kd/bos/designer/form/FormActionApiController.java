/*
 * Exposes form-designer operations on forms as POST endpoints under one base path. Each endpoint
 * except upload passes its validated request body to a single shared FormActionService and
 * converts the returned result object into a CustomApiResult. The conversion looks only at
 * isSuccess, errorCode and message. Upload never calls the service: it checks a Base64 zip payload
 * itself and stores it in the temporary file cache, returning a URL. Endpoints keep no state
 * between calls beyond the service instance created with the controller.
 */
package kd.bos.designer.form;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.Base64;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * The codes declared here describe what clients may receive. The controller itself only produces
 * PARAM_INVALID and IMPORT_FAIL; every other code comes from a service result and is passed
 * through unchanged.
 */
@ApiController(value = "devportal", desc = "表单操作管理")
@ApiMapping("/ai-meta/form/action")
@ApiErrorCodes({
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "NO_PERMISSION", desc = "无操作权限"),
        @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
        @ApiErrorCode(code = "APP_NOT_FOUND", desc = "应用不存在"),
        @ApiErrorCode(code = "EXTEND_NOT_ALLOWED", desc = "不允许扩展"),
        @ApiErrorCode(code = "EXTEND_DUPLICATE", desc = "重复扩展"),
        @ApiErrorCode(code = "EXTEND_APP_REQUIRED", desc = "需要先扩展应用"),
        @ApiErrorCode(code = "INHERIT_NOT_ALLOWED", desc = "不允许继承"),
        @ApiErrorCode(code = "NUMBER_DUPLICATE", desc = "编码已存在"),
        @ApiErrorCode(code = "COPY_NOT_SUPPORTED", desc = "不支持复制"),
        @ApiErrorCode(code = "LAYOUT_NOT_ALLOWED", desc = "不允许布局"),
        @ApiErrorCode(code = "ENV_NOT_ALLOWED", desc = "环境不允许操作"),
        @ApiErrorCode(code = "ENABLE_DISABLE_FAIL", desc = "启用/禁用失败"),
        @ApiErrorCode(code = "EXTEND_FAIL", desc = "扩展失败"),
        @ApiErrorCode(code = "INHERIT_FAIL", desc = "继承失败"),
        @ApiErrorCode(code = "COPY_FAIL", desc = "复制失败"),
        @ApiErrorCode(code = "LAYOUT_FAIL", desc = "布局失败"),
        @ApiErrorCode(code = "VIEW_FAIL", desc = "查询视图失败"),
        @ApiErrorCode(code = "MOVE_FAIL", desc = "移动失败"),
        @ApiErrorCode(code = "MOVE_NOT_ALLOWED", desc = "不允许移动"),
        @ApiErrorCode(code = "QUERY_FAIL", desc = "查询失败"),
        @ApiErrorCode(code = "EXPORT_FAIL", desc = "导出失败"),
        @ApiErrorCode(code = "IMPORT_FAIL", desc = "导入失败")
})
public class FormActionApiController implements Serializable {

    private static final long serialVersionUID = 1L;
    // Resource component name given to ResManager.loadKDString. It is used with the keys
    // FormActionApiController_1 to _3 to load the localized upload error messages.
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    // Created once per controller instance and reused by every endpoint call. Because the field is
    // final, all requests handled by this controller go through the same service object.
    private final FormActionService actionService = new FormActionService();

    // This is the pattern every service-backed endpoint follows. On success the whole result
    // object becomes the response payload. On failure only errorCode and message are copied into
    // the fail response, so any other fields the service filled in are dropped.
    @ApiPostMapping(value = "/available", desc = "查询表单操作可用性")
    public CustomApiResult<@ApiResponseBody("操作可用性结果") FormActionAvailableResult> getAvailableActions(
            @NotNull @Valid @ApiRequestBody("查询操作可用性参数") FormActionAvailableParam param) {

        FormActionAvailableResult result = actionService.getAvailableActions(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // Delegates export to the service. The FormExportResult is returned as-is on success, and on
    // failure its code and message are passed through.
    @ApiPostMapping(value = "/export", desc = "导出表单元数据")
    public CustomApiResult<@ApiResponseBody("导出结果") FormExportResult> exportForm(
            @NotNull @Valid @ApiRequestBody("导出表单参数") FormExportParam param) {

        FormExportResult result = actionService.exportForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // The steps run in this order: file name suffix, Base64 decoding, decoded size, then storing.
    // Each failure returns at once, so a bad name is reported before the content is even decoded.
    @ApiPostMapping(value = "/upload", desc = "上传导入文件")
    public CustomApiResult<@ApiResponseBody("上传结果") FormUploadResult> uploadFile(
            @NotNull @Valid @ApiRequestBody("上传文件参数") FormUploadParam param) {
        try {
            // 校验文件类型
            String fileName = param.getFileName();

            // The suffix check is case-insensitive, so "Form.ZIP" passes. Only the name is
            // checked, not the bytes. The null test must come first, or toLowerCase would throw
            // and the error would surface as IMPORT_FAIL instead of PARAM_INVALID.
            if (fileName == null || !fileName.toLowerCase().endsWith(".zip")) {
                return CustomApiResult.fail("PARAM_INVALID", ResManager.loadKDString("请上传 zip 格式的文件", "FormActionApiController_1", BOS_DESIGNER_AI));
            }

            // 解码 Base64 内容
            byte[] fileBytes;
            try {
                // The basic decoder rejects line breaks and any text outside the Base64 alphabet
                // with IllegalArgumentException, which maps to PARAM_INVALID. A null content
                // throws a different exception, which falls through to the outer catch.
                fileBytes = Base64.getDecoder().decode(param.getFileContent());
            } catch (IllegalArgumentException e) {
                return CustomApiResult.fail("PARAM_INVALID", ResManager.loadKDString("文件内容Base64编码无效", "FormActionApiController_2", BOS_DESIGNER_AI));
            }

            // 校验文件大小
            long maxSize = 5 * 1024 * 1024;

            // The comparison is strictly greater-than. A file of exactly 5,242,880 bytes is
            // accepted, and one of 5,242,881 bytes is rejected.
            if (fileBytes.length > maxSize) {
                return CustomApiResult.fail("PARAM_INVALID", ResManager.loadKDString("文件大小超过限制", "FormActionApiController_3", BOS_DESIGNER_AI));
            }

            // 上传到临时文件服务
            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The file is stored under the caller's original file name. The URL that comes back is
            // returned to the client together with that name, and nothing else is kept here.
            String fileUrl = tempFileCache.saveAsUrl(fileName, new ByteArrayInputStream(fileBytes), 5000);

            return CustomApiResult.success(FormUploadResult.success(fileUrl, fileName));

        } catch (Exception e) {
            // Any exception from the size check onward, including storage errors, is reported as
            // IMPORT_FAIL. The message carries the exception's message, which may be null.
            return CustomApiResult.fail("IMPORT_FAIL", e.getMessage());
        }
    }

    // Import is handled entirely by the service. This endpoint only translates its success or
    // failure.
    @ApiPostMapping(value = "/import", desc = "导入表单元数据")
    public CustomApiResult<@ApiResponseBody("导入结果") FormImportResult> importForm(
            @NotNull @Valid @ApiRequestBody("导入表单参数") FormImportParam param) {

        FormImportResult result = actionService.importForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // Queries the form's view hierarchy. Failures from the service arrive with their own code and
    // message.
    @ApiPostMapping(value = "/view", desc = "查询表单视图层级")
    public CustomApiResult<@ApiResponseBody("视图层级结果") FormActionViewResult> viewForm(
            @NotNull @Valid @ApiRequestBody("查询视图层级参数") FormActionViewParam param) {

        FormActionViewResult result = actionService.viewForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // A pre-check for extending a form, with its own parameter and result types. It can be called
    // before /extend, but nothing here requires that order.
    @ApiPostMapping(value = "/extendPreCheck", desc = "扩展表单预检查")
    public CustomApiResult<@ApiResponseBody("扩展预检查结果") ExtendFormPreCheckResult> preCheckExtend(
            @NotNull @Valid @ApiRequestBody("扩展预检查参数") ExtendFormPreCheckParam param) {

        ExtendFormPreCheckResult result = actionService.preCheckExtend(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // Extend, inherit, copy and layout all return the same FormActionResult type. They differ only
    // in the parameter type and the service method called.
    @ApiPostMapping(value = "/extend", desc = "扩展表单")
    public CustomApiResult<@ApiResponseBody("扩展操作结果") FormActionResult> extendForm(
            @NotNull @Valid @ApiRequestBody("扩展表单参数") FormActionExtendParam param) {

        FormActionResult result = actionService.extendForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // The parameter names the parent form as parentFormId rather than formId.
    @ApiPostMapping(value = "/inherit", desc = "继承表单")
    public CustomApiResult<@ApiResponseBody("继承操作结果") FormActionResult> inheritForm(
            @NotNull @Valid @ApiRequestBody("继承表单参数") FormActionInheritParam param) {

        FormActionResult result = actionService.inheritForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // The target state comes from the non-null enabled flag in the parameter.
    @ApiPostMapping(value = "/enableDisable", desc = "启用/禁用表单")
    public CustomApiResult<@ApiResponseBody("启用/禁用操作结果") FormActionEnableDisableResult> enableDisableForm(
            @NotNull @Valid @ApiRequestBody("启用/禁用表单参数") FormActionEnableDisableParam param) {

        FormActionEnableDisableResult result = actionService.enableDisableForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // Copy requires a target application, a group, a new number and a new name.
    @ApiPostMapping(value = "/copy", desc = "复制表单")
    public CustomApiResult<@ApiResponseBody("复制操作结果") FormActionResult> copyForm(
            @NotNull @Valid @ApiRequestBody("复制表单参数") FormActionCopyParam param) {

        FormActionResult result = actionService.copyForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // Lists the function groups returned by the service. Clients can then pick a target group for
    // /move.
    @ApiPostMapping(value = "/moveableUnits", desc = "查询可移动的功能分组")
    public CustomApiResult<@ApiResponseBody("可移动的功能分组列表") FormActionMoveableUnitsResult> getMoveableUnits(
            @NotNull @Valid @ApiRequestBody("查询可移动功能分组参数") FormActionMoveableUnitsParam param) {

        FormActionMoveableUnitsResult result = actionService.getMoveableUnits(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // Move uses its own result type, FormActionMoveResult, instead of the shared FormActionResult.
    @ApiPostMapping(value = "/move", desc = "移动表单")
    public CustomApiResult<@ApiResponseBody("移动操作结果") FormActionMoveResult> moveForm(
            @NotNull @Valid @ApiRequestBody("移动表单参数") FormActionMoveParam param) {

        FormActionMoveResult result = actionService.moveForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }

    // Creates a layout page through the service. Success or failure is passed on the same way as
    // the other endpoints.
    @ApiPostMapping(value = "/layout", desc = "新建布局页面")
    public CustomApiResult<@ApiResponseBody("布局操作结果") FormActionResult> layoutForm(
            @NotNull @Valid @ApiRequestBody("布局表单参数") FormActionLayoutParam param) {

        FormActionResult result = actionService.layoutForm(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
        }
    }
}
