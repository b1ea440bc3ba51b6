/*
 * Exposes seven POST endpoints under /ai-meta/app/menu for managing an application's menu tree.
 * Each endpoint hands its validated request body to one shared AppMenuService and converts the
 * service's result object into a CustomApiResult. The mapping is always the same: a successful
 * result is returned whole as the payload, and a failed one is reduced to its error code and
 * message. NotNull and Valid on each body mean a missing body or a failed field constraint is
 * rejected before the method body runs.
 */
package kd.bos.designer.property.app;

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
 * 应用菜单增删改查 API 控制器
 */
@ApiController(value = "devportal", desc = "应用菜单管理")
@ApiMapping("/ai-meta/app/menu")
@ApiErrorCodes({
        // These codes only document what clients may see; fail forwards whatever code the service
        // result carries, and nothing in this class checks it against this list.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "NO_PERMISSION", desc = "无编辑权限"),
        @ApiErrorCode(code = "ADD_MENU_FAIL", desc = "新增菜单失败"),
        @ApiErrorCode(code = "UPDATE_MENU_FAIL", desc = "修改菜单失败"),
        @ApiErrorCode(code = "DELETE_MENU_FAIL", desc = "删除菜单失败"),
        @ApiErrorCode(code = "MENU_NOT_FOUND", desc = "菜单不存在"),
        @ApiErrorCode(code = "APP_NOT_FOUND", desc = "应用不存在"),
        @ApiErrorCode(code = "MOVE_MENU_FAIL", desc = "移动菜单失败"),
        @ApiErrorCode(code = "SAVE_FAIL", desc = "保存元数据失败"),
        @ApiErrorCode(code = "QUERY_PERM_ITEM_FAIL", desc = "查询权限项失败")
})
public class AppMenuApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    // A single final instance is created with the controller and shared by every endpoint, so any
    // state it keeps is shared across calls.
    private final AppMenuService menuService = new AppMenuService();

    /**
     * 新增菜单
     */
    @ApiPostMapping(value = "/add", desc = "新增菜单")
    public CustomApiResult<@ApiResponseBody("新增菜单结果") AppMenuResult> addMenu(
            @ApiRequestBody("新增菜单参数") @NotNull @Valid AppMenuAddParam param) {
        // The next line reads result.isSuccess() with no null check, so the service call must
        // always return a result object.
        AppMenuResult result = menuService.addMenu(param);
        if (result.isSuccess()) {
            // On success the whole result object becomes the payload, including its own success
            // flag.
            return CustomApiResult.success(result);
        }
        // On failure only the code and message are passed on; any other fields set on the result
        // are dropped.
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 修改菜单
     */
    @ApiPostMapping(value = "/update", desc = "修改菜单")
    public CustomApiResult<@ApiResponseBody("修改菜单结果") AppMenuResult> updateMenu(
            @ApiRequestBody("修改菜单参数") @NotNull @Valid AppMenuUpdateParam param) {
        // Same success and failure mapping as addMenu, with the update parameters validated the
        // same way first.
        AppMenuResult result = menuService.updateMenu(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 删除菜单
     */
    @ApiPostMapping(value = "/delete", desc = "删除菜单")
    public CustomApiResult<@ApiResponseBody("删除菜单结果") AppMenuResult> deleteMenu(
            @ApiRequestBody("删除菜单参数") @NotNull @Valid AppMenuDeleteParam param) {
        // Bean validation has already required a non-blank menuId, so the service never receives a
        // delete request without one.
        AppMenuResult result = menuService.deleteMenu(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 移动菜单（上移/下移）
     */
    @ApiPostMapping(value = "/move", desc = "移动菜单")
    public CustomApiResult<@ApiResponseBody("移动菜单结果") AppMenuResult> moveMenu(
            @ApiRequestBody("移动菜单参数") @NotNull @Valid AppMenuMoveParam param) {
        // Bean validation only requires direction to be non-blank, so a value other than up or
        // down still reaches the service.
        AppMenuResult result = menuService.moveMenu(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 查询菜单树
     */
    @ApiPostMapping(value = "/queryTree", desc = "查询菜单树")
    public CustomApiResult<@ApiResponseBody("菜单树查询结果") AppMenuTreeResult> queryMenuTree(
            @ApiRequestBody("查询菜单树参数") @NotNull @Valid AppMenuQueryParam param) {
        // The tree result builds its own error code and message through its fail factory, and
        // these are forwarded unchanged.
        AppMenuTreeResult result = menuService.queryMenuTree(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 查询单个菜单详情
     */
    @ApiPostMapping(value = "/getMenu", desc = "查询单个菜单详情")
    public CustomApiResult<@ApiResponseBody("菜单详情结果") AppMenuDetailResult> getMenu(
            @ApiRequestBody("查询菜单参数") @NotNull @Valid AppMenuGetParam param) {
        // Same mapping as the other endpoints; a blank menuId has already been rejected by
        // validation.
        AppMenuDetailResult result = menuService.getMenu(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 查询权限项列表
     */
    @ApiPostMapping(value = "/listPermItems", desc = "查询权限项列表")
    public CustomApiResult<@ApiResponseBody("权限项查询结果") AppMenuPermItemResult> listPermItems() {
        // This endpoint takes no request body, so no validation step runs and the service is
        // called directly.
        AppMenuPermItemResult result = menuService.listPermItems();
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }
}
