/*
 * Outcome of adding, updating, deleting or moving a menu: the application and the menu's id on
 * success, or an error code and message on failure.
 */
package kd.bos.designer.property.app;

import kd.bos.designer.app.BaseAppResult;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 菜单操作结果
 */
@ApiModel
public class AppMenuResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    @ApiParam("应用ID")
    private String bizAppId;

    @ApiParam("应用编码")
    private String bizAppNumber;

    @ApiParam("菜单ID")
    private String menuId;

    public static AppMenuResult success(String bizAppId, String bizAppNumber, String menuId) {
        AppMenuResult result = new AppMenuResult();
        result.setSuccess(true);
        result.bizAppId = bizAppId;
        result.bizAppNumber = bizAppNumber;
        result.menuId = menuId;
        return result;
    }

    public static AppMenuResult fail(String errorCode, String message) {
        AppMenuResult result = new AppMenuResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public String getBizAppId() { return bizAppId; }

    public String getBizAppNumber() { return bizAppNumber; }

    public String getMenuId() { return menuId; }
}
