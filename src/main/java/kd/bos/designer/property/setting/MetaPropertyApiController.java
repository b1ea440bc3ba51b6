/*
 * Exposes POST endpoints for reading and changing the properties of elements inside a form's
 * metadata. Each request goes to MetaPropertyService, ComplexPropertyRouter or
 * ComplexPropertyService, and the outcome becomes a CustomApiResult. The read endpoints catch any
 * exception and report it under one fixed error code per endpoint, with the exception message as
 * text. The write endpoints catch nothing; they check the returned PropertyResult and map any
 * unsuccessful one to META_SAVE_FAIL. The parameter-form listing first requires a registered
 * developer for the current data center before it queries anything.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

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
 * 元数据属性设置 API 控制器
 * <p>
 * 暴露 {@link MetaPropertyService} 及 {@link ComplexPropertyRouter} 的 HTTP 端点。
 * 统一返回 {@link CustomApiResult} 包装。
 * </p>
 *
 * @see MetaPropertyService
 * @see ComplexPropertyRouter
 */
@ApiController(value = "devportal", desc = "元数据属性设置")
@ApiMapping("/ai-meta/property")
@ApiErrorCodes({
        // The class-level list names every code the endpoints below may return; the code actually
        // sent is chosen by the string literal in each handler.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "NO_PERMISSION", desc = "无编辑权限"),
        @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
        @ApiErrorCode(code = "PROPERTY_ELEMENT_NOT_FOUND", desc = "元素不存在"),
        @ApiErrorCode(code = "PROPERTY_COMPLEX_TYPE_INVALID", desc = "不支持的复杂属性类型"),
        @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
})
public class MetaPropertyApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    //region 查询类端点

    @ApiPostMapping(value = "/listElements", desc = "查询表单内所有元素（实体、字段、控件）")
    public CustomApiResult<@ApiResponseBody("元素列表") List<ElementInfo>> listElements(
            @NotNull @Valid @ApiRequestBody("查询参数") ElementListParam param) {
        try {
            // Any failure here, whatever its cause, reaches the caller as FORM_NOT_FOUND with the
            // exception's message.
            List<ElementInfo> result = MetaPropertyService.listElements(param.getFormNumber(), param.getCategory());
            return CustomApiResult.success(result);
        } catch (Exception e) {
            return CustomApiResult.fail("FORM_NOT_FOUND", e.getMessage());
        }
    }

    @ApiPostMapping(value = "/getPropertySchema", desc = "查询元素可设置属性 Schema")
    public CustomApiResult<@ApiResponseBody("属性 Schema 列表") List<PropertySchema>> getPropertySchema(
            @NotNull @Valid @ApiRequestBody("查询参数") PropertySchemaParam param) {
        try {
            // The scope is passed through unchanged, including null.
            List<PropertySchema> result = MetaPropertyService.getPropertySchema(
                    param.getFormNumber(), param.getElementKey(), param.getScope());
            return CustomApiResult.success(result);
        } catch (Exception e) {
            // Every exception from the schema lookup is reported as PROPERTY_ELEMENT_NOT_FOUND, so
            // a missing form and a missing element look the same to the caller.
            return CustomApiResult.fail("PROPERTY_ELEMENT_NOT_FOUND", e.getMessage());
        }
    }

    @ApiPostMapping(value = "/getProperties", desc = "读取元素属性当前值")
    public CustomApiResult<@ApiResponseBody("属性名→当前值映射") Map<String, Object>> getProperties(
            @NotNull @Valid @ApiRequestBody("查询参数") PropertyGetParam param) {
        try {
            // A null propertyNames list is passed on as is; the parameter describes null as a
            // request for all properties.
            Map<String, Object> result = MetaPropertyService.getProperties(
                    param.getFormNumber(), param.getElementKey(),
                    param.getPropertyNames(), param.getScope());
            return CustomApiResult.success(result);
        } catch (Exception e) {
            return CustomApiResult.fail("PROPERTY_ELEMENT_NOT_FOUND", e.getMessage());
        }
    }

    //endregion

    //region 操作类端点

    @ApiPostMapping(value = "/setProperties", desc = "批量设置简单属性")
    @ApiErrorCodes({
            @ApiErrorCode(code = "PROPERTY_ELEMENT_NOT_FOUND", desc = "元素不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
    })
    public CustomApiResult<@ApiResponseBody("设置结果") PropertyResult> setProperties(
            @NotNull @Valid @ApiRequestBody("设置参数") PropertySetParam param) {
        // There is no try block here, so an exception from the service is not turned into a
        // CustomApiResult by this method.
        PropertyResult result = MetaPropertyService.setProperties(
                param.getFormNumber(), param.getElementKey(),
                param.getProperties(), param.getScope());
        // Only the success flag decides the outcome; on success the whole PropertyResult, message
        // included, is returned as the payload.
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // On failure only the message is forwarded, so per-property fieldErrors from a partial
        // result do not reach the response. Every failure, including a missing element, carries
        // META_SAVE_FAIL.
        return CustomApiResult.fail("META_SAVE_FAIL", result.getMessage());
    }

    @ApiPostMapping(value = "/setComplexProperty", desc = "设置复杂属性（btnedit 类型）")
    @ApiErrorCodes({
            @ApiErrorCode(code = "PROPERTY_COMPLEX_TYPE_INVALID", desc = "不支持的复杂属性类型"),
            @ApiErrorCode(code = "PROPERTY_ELEMENT_NOT_FOUND", desc = "元素不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败"),
    })
    public CustomApiResult<@ApiResponseBody("设置结果") PropertyResult> setComplexProperty(
            @NotNull @Valid @ApiRequestBody("设置参数") ComplexPropertySetParam param) {
        // The whole parameter object goes to the router, and its result is mapped to success or
        // META_SAVE_FAIL the same way as in setProperties, except that a property name the router
        // does not know is answered with PROPERTY_COMPLEX_TYPE_INVALID.
        PropertyResult result = ComplexPropertyRouter.route(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getFieldErrors().containsValue(ComplexPropertyRouter.COMPLEX_TYPE_INVALID)
                ? ComplexPropertyRouter.COMPLEX_TYPE_INVALID : "META_SAVE_FAIL", result.getMessage());
    }

    //endregion

    //region 复杂属性 — 下拉选项查询

    @ApiPostMapping(value = "/listParameterForms", desc = "查询可选的参数表单列表")
    public CustomApiResult<@ApiResponseBody("参数表单列表") List<Map<String, Object>>> listParameterForms(
            @NotNull @Valid @ApiRequestBody("查询参数") ParameterFormListParam param) {
        // 检查当前数据中心是否已注册开发商
        String currentIsv = MetadataUtil.getCurrentIsv();
        // The developer check runs before the query, so with no registered developer the service
        // is never called and NO_PERMISSION is returned with a localized message.
        if (StringUtils.isBlank(currentIsv)) {
            return CustomApiResult.fail("NO_PERMISSION", ResManager.loadKDString("当前数据中心未注册开发商。", "MetadataUtil_20", "bos-designer-ai"));
        }
        try {
            List<Map<String, Object>> result = ComplexPropertyService.listParameterForms(
                    param.getPropertyName());
            return CustomApiResult.success(result);
        } catch (Exception e) {
            // Any exception from the listing is reported as PARAM_INVALID.
            return CustomApiResult.fail("PARAM_INVALID", e.getMessage());
        }
    }

    //endregion
}
