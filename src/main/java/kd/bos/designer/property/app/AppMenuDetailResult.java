/*
 * Outcome of reading one menu: the menu with all its settings (children left out) on success, or
 * an error code and message.
 */
package kd.bos.designer.property.app;

import kd.bos.designer.app.BaseAppResult;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 菜单详情结果
 */
@ApiModel
public class AppMenuDetailResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    @ApiParam("应用编码")
    private String bizAppNumber;

    @ApiParam("菜单信息")
    private AppMenuNodeInfo menu;

    public static AppMenuDetailResult success(String bizAppNumber, AppMenuNodeInfo menu) {
        AppMenuDetailResult result = new AppMenuDetailResult();
        result.setSuccess(true);
        result.bizAppNumber = bizAppNumber;
        result.menu = menu;
        return result;
    }

    public static AppMenuDetailResult fail(String errorCode, String message) {
        AppMenuDetailResult result = new AppMenuDetailResult();
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public String getBizAppNumber() { return bizAppNumber; }

    public AppMenuNodeInfo getMenu() { return menu; }
}
