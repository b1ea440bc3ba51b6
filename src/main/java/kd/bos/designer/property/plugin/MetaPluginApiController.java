/*
 * Exposes, under the devportal app, endpoints to register, update and delete plugins on form
 * metadata, to list the plugins that can be edited, and to create and list KingScript scripts.
 * Each write endpoint hands its validated request body to a static service call and maps the
 * outcome: success wraps the result object, and failure becomes a fail result with an error code
 * and the service's message. The two query endpoints call service instances built in the
 * constructor and wrap whatever list comes back. Only the script lookup does its own input work,
 * turning the targetType text into the shared TargetType enum before querying.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
 * 元数据插件管理 API Controller
 * <p>
 * 基础路径: /ai-meta/plugin
 * </p>
 */
@ApiController(value = "devportal", desc = "元数据插件管理")
@ApiMapping("/ai-meta/plugin")
@ApiErrorCodes({
        // The fail calls below pass error codes as plain string literals, and nothing checks them
        // against this list, so a renamed code must be changed by hand in both places.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "NO_PERMISSION", desc = "无编辑权限"),
        @ApiErrorCode(code = "REGISTER_FAIL", desc = "插件注册失败"),
        @ApiErrorCode(code = "UPDATE_FAIL", desc = "插件修改失败"),
        @ApiErrorCode(code = "DELETE_FAIL", desc = "插件删除失败"),
        @ApiErrorCode(code = "SCRIPT_EXISTS", desc = "脚本路径已存在"),
        @ApiErrorCode(code = "SCRIPT_CREATE_FAIL", desc = "脚本创建失败")
})
public class MetaPluginApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    // Passed as the project argument of ResManager.loadKDString when the invalid-target-type
    // message is loaded.
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    // Both query services are final and set once in the constructor, while register, update,
    // delete and script creation go through static service methods instead.
    private final DymEditablePluginQueryByMetaService queryService;
    private final AvailableScriptQueryService scriptQueryService;

    // Builds the two query services once per controller instance; the controller keeps no other
    // state.
    public MetaPluginApiController() {
        this.queryService = new DymEditablePluginQueryByMetaService();
        this.scriptQueryService = new AvailableScriptQueryService();
    }

    /**
     * 注册插件到指定表单元数据
     * <p>
     * POST /ai-meta/plugin/register
     * </p>
     *
     * @param param 插件注册参数
     * @return 注册结果
     */
    @ApiPostMapping(value = "/register", desc = "注册插件到指定表单元数据")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败")
    })
    public CustomApiResult<@ApiResponseBody("注册结果") PluginRegistrationResult> registerPlugin(
            @NotNull @Valid @ApiRequestBody("插件注册参数") PluginRegistrationParam param) {

        // Whatever the cause, a failed result leaves as REGISTER_FAIL carrying the service's
        // message; this method never returns the FORM_NOT_FOUND or META_SAVE_FAIL codes declared
        // above itself.
        PluginRegistrationResult result = MetaPluginRegistrationService.registerPlugin(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail("REGISTER_FAIL", result.getMessage());
        }
    }

    /**
     * 修改已注册的插件属性
     * <p>
     * POST /ai-meta/plugin/update
     * </p>
     *
     * @param param 插件修改参数
     * @return 修改结果
     */
    @ApiPostMapping(value = "/update", desc = "修改已注册的插件属性")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "PLUGIN_NOT_FOUND", desc = "插件不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败")
    })
    public CustomApiResult<@ApiResponseBody("修改结果") PluginRegistrationResult> updatePlugin(
            @NotNull @Valid @ApiRequestBody("修改插件参数") PluginUpdateParam param) {

        // Uses the same mapping as registration: success returns the PluginRegistrationResult, and
        // any failure becomes UPDATE_FAIL with the service's message.
        PluginRegistrationResult result = MetaPluginRegistrationService.updatePlugin(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail("UPDATE_FAIL", result.getMessage());
        }
    }

    /**
     * 删除已注册的插件
     * <p>
     * POST /ai-meta/plugin/delete
     * </p>
     *
     * @param param 插件删除参数
     * @return 删除结果
     */
    @ApiPostMapping(value = "/delete", desc = "删除已注册的插件")
    @ApiErrorCodes({
            @ApiErrorCode(code = "FORM_NOT_FOUND", desc = "表单不存在"),
            @ApiErrorCode(code = "PLUGIN_NOT_FOUND", desc = "插件不存在"),
            @ApiErrorCode(code = "META_SAVE_FAIL", desc = "元数据保存失败")
    })
    public CustomApiResult<@ApiResponseBody("删除结果") PluginRegistrationResult> deletePlugin(
            @NotNull @Valid @ApiRequestBody("删除插件参数") PluginDeleteParam param) {

        // Any failed deletion is reported as DELETE_FAIL with the service's message, whichever
        // declared code would describe it.
        PluginRegistrationResult result = MetaPluginRegistrationService.deletePlugin(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            return CustomApiResult.fail("DELETE_FAIL", result.getMessage());
        }
    }

    /**
     * 查询当前ISV可编辑的插件列表
     * <p>
     * GET /ai-meta/plugin/queryEditable
     * </p>
     *
     * @param formNumber 表单编码
     * @return 可编辑的插件列表
     */
    @ApiGetMapping(value = "/queryEditable", desc = "查询当前ISV可编辑的插件列表")
    public CustomApiResult<@ApiResponseBody("可编辑插件列表") List<DymEditablePluginInfo>> queryEditablePlugins(
            @NotBlank @ApiParam(value = "表单编码", required = true, example = "test111_plugins") String formNumber) {

        // There is no failure branch: whatever list the service returns, including an empty one,
        // is wrapped as success.
        List<DymEditablePluginInfo> plugins = queryService.queryEditablePlugins(formNumber);
        return CustomApiResult.success(plugins);
    }

    /**
     * 查询可选的KingScript脚本列表
     * <p>
     * GET /ai-meta/plugin/queryAvailableScripts
     * </p>
     *
     * @param formNumber 表单编码
     * @param targetType 目标类型
     * @return 可用的脚本列表
     */
    @ApiGetMapping(value = "/queryAvailableScripts", desc = "查询可选的KingScript脚本列表")
    public CustomApiResult<@ApiResponseBody("可选脚本列表") List<AvailableScriptInfo>> queryAvailableScripts(
            @NotBlank @ApiParam(value = "表单编码", required = true, example = "sal_order") String formNumber,
            @NotBlank @ApiParam(value = "目标类型（BILL_FORM/LIST_FORM/MOBILE_BILL_FORM/MOBILE_LIST_FORM/OPERATION/BASEDATA_CONTROLLER）",
                               required = true, example = "BILL_FORM") String targetType) {

        // 转换 targetType 字符串为枚举
        PluginRegistrationParam.TargetType parsedType;
        try {
            // Trims and upper-cases the text before Enum.valueOf, so " bill_form " becomes
            // BILL_FORM and matches, while an unknown name such as BILLFORM makes valueOf throw
            // IllegalArgumentException.
            parsedType = PluginRegistrationParam.TargetType.valueOf(targetType.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // The message puts the caller's untouched targetType into %1$s, so it shows exactly
            // what was sent. INVALID_TARGET_TYPE is returned before any service is called.
            return CustomApiResult.fail("INVALID_TARGET_TYPE",
                    String.format(ResManager.loadKDString(
                            "无效的目标类型: %1$s，可选值: BILL_FORM, LIST_FORM, MOBILE_BILL_FORM, MOBILE_LIST_FORM, OPERATION, BASEDATA_CONTROLLER",
                            "MetaPluginApiController_0", BOS_DESIGNER_AI), targetType));
        }

        // Reached only with a parsed enum value, so the service never receives raw type text.
        List<AvailableScriptInfo> scripts = scriptQueryService.queryAvailableScripts(formNumber, parsedType);
        return CustomApiResult.success(scripts);
    }

    /**
     * 创建KingScript脚本记录
     * <p>
     * POST /ai-meta/plugin/createScript
     * </p>
     *
     * @param param 脚本创建参数
     * @return 脚本创建结果
     */
    @ApiPostMapping(value = "/createScript", desc = "创建KingScript脚本记录")
    @ApiErrorCodes({
            @ApiErrorCode(code = "SCRIPT_EXISTS", desc = "脚本路径已存在"),
            @ApiErrorCode(code = "SCRIPT_CREATE_FAIL", desc = "脚本创建失败")
    })
    public CustomApiResult<@ApiResponseBody("脚本创建结果") ScriptCreationResult> createScript(
            @NotNull @Valid @ApiRequestBody("脚本创建参数") ScriptCreationParam param) {

        // Unlike the plugin results above, a script creation result can carry its own error code,
        // which decides the API code on failure.
        ScriptCreationResult result = ScriptCreationService.createScript(param);

        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        } else {
            // 根据错误原因返回不同的错误码
            String errorCode = StringUtils.isNotBlank(result.getErrorCode())
                ? result.getErrorCode() : "SCRIPT_CREATE_FAIL";
            // A null or blank code from the service falls back to SCRIPT_CREATE_FAIL. A non-blank
            // code, for example SCRIPT_EXISTS, is returned unchanged.
            return CustomApiResult.fail(errorCode, result.getMessage());
        }
    }
}
