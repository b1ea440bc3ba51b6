/*
 * Serves HTTP POST endpoints for looking up basic data. A keyword search and an entity-ID lookup
 * go through a freshly created BasedataDiscovery. The option lists for complex-property drop-downs
 * come from static ComplexPropertyService methods. Each handler reads its request object, passes
 * the fields on, and wraps whatever list or string comes back in a successful CustomApiResult; no
 * handler here catches exceptions or builds a failure result. The class holds no state beyond its
 * serialVersionUID, so calls can arrive in any order.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.designer.ai.copilot.service.BasedataDiscovery;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 基础资料搜索 API 控制器
 * <p>
 * 暴露 {@link BasedataDiscovery} 的 HTTP 端点，
 * 返回基础资料摘要列表。
 * </p>
 *
 * @see BasedataDiscovery
 */
@ApiController(value = "devportal", desc = "基础资料搜索")
@ApiMapping("/ai-meta/basedata")
public class MetaBasedataApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiPostMapping(value = "/search", desc = "按关键词搜索基础资料")
    public CustomApiResult<@ApiResponseBody("基础资料列表") List<Map<String, String>>> search(
            @NotNull @Valid @ApiRequestBody("搜索参数") BasedataSearchParam param) {

        // A new discovery object is built on every request, so nothing found by one search is kept
        // for the next.
        BasedataDiscovery discovery = new BasedataDiscovery();
        // A null keyword is sent on as an empty string, so the search always receives a non-null
        // value; what an empty keyword matches is left to BasedataDiscovery.
        List<Map<String, String>> result = discovery.search(
                param.getKeyword() != null ? param.getKeyword() : "");
        return CustomApiResult.success(result);
    }

    //region 复杂属性 — 下拉选项查询

    @ApiPostMapping(value = "/listBaseEntityTypes", desc = "查询可选的基础资料类型列表")
    public CustomApiResult<@ApiResponseBody("基础资料类型列表") List<Map<String, String>>> listBaseEntityTypes(
            @NotNull @Valid @ApiRequestBody("搜索参数") BasedataSearchParam param) {
        // Applies the same null-to-empty keyword rule as search; only the keyword of the shared
        // parameter type is read here.
        List<Map<String, String>> result = ComplexPropertyService.listBaseEntityTypes(
                param.getKeyword() != null ? param.getKeyword() : "");
        return CustomApiResult.success(result);
    }

    @ApiPostMapping(value = "/listRefLayouts", desc = "查询可选的列表布局列表")
    public CustomApiResult<@ApiResponseBody("列表布局列表") List<Map<String, String>>> listRefLayouts(
            @NotNull @Valid @ApiRequestBody("查询参数") RefLayoutListParam param) {
        // Both the form number and the field key are passed as received, with no null
        // substitution.
        List<Map<String, String>> result = ComplexPropertyService.listRefLayouts(
                param.getFormNumber(), param.getElementKey());
        return CustomApiResult.success(result);
    }

    /**
     * Takes no request body, so the list returned does not depend on anything the caller sends.
     */
    @ApiPostMapping(value = "/listOrgFuncs", desc = "查询可选的组织职能列表")
    public CustomApiResult<@ApiResponseBody("组织职能列表") List<Map<String, String>>> listOrgFuncs() {
        List<Map<String, String>> result = ComplexPropertyService.listOrgFuncs();
        return CustomApiResult.success(result);
    }

    @ApiPostMapping(value = "/listOrgViewSchemes", desc = "查询可选的组织视图方案列表")
    public CustomApiResult<@ApiResponseBody("视图方案列表") List<Map<String, String>>> listOrgViewSchemes(
            @NotNull @Valid @ApiRequestBody("查询参数") RefLayoutListParam param) {
        // The same two values used by listRefLayouts are forwarded unchanged.
        List<Map<String, String>> result = ComplexPropertyService.listOrgViewSchemes(
                param.getFormNumber(), param.getElementKey());
        return CustomApiResult.success(result);
    }

    @ApiPostMapping(value = "/listAsstTypes", desc = "查询可选的辅助资料类型列表")
    public CustomApiResult<@ApiResponseBody("辅助资料类型列表") List<Map<String, String>>> listAsstTypes(
            @NotNull @Valid @ApiRequestBody("查询参数") RefLayoutListParam param) {
        List<Map<String, String>> result = ComplexPropertyService.listAsstTypes(
                param.getFormNumber(), param.getElementKey());
        return CustomApiResult.success(result);
    }

    // endregion

    @ApiPostMapping(value = "/getEntityId", desc = "根据表单编码获取基础资料实体ID")
    public CustomApiResult<@ApiResponseBody("实体ID") String> getEntityId(
            @NotNull @Valid @ApiRequestBody("查询参数") BasedataEntityIdParam param) {

        BasedataDiscovery discovery = new BasedataDiscovery();
        // The form number is passed as received, and whatever string the lookup returns, including
        // null, is wrapped as a success.
        String entityId = discovery.getEntityIdByNumber(param.getFormNumber());
        return CustomApiResult.success(entityId);
    }
}
