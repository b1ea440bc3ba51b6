/*
 * Response for a menu-tree query, holding either tree data or failure details. The two static
 * factories each fill a disjoint group of fields, which keeps a result from mixing success data
 * with an error. Setters and the implicit public no-arg constructor allow the object to be rebuilt
 * by binding.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 菜单树结果
 */
@ApiModel
public class AppMenuTreeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("应用编码")
    private String bizAppNumber;

    @ApiParam("应用名称")
    private String bizAppName;

    @ApiParam("菜单树节点列表")
    private List<AppMenuNodeInfo> menus;

    /**
     * Sets the success flag and the data fields only, so errorCode and message stay null; the
     * given list is stored by reference, not copied.
     */
    public static AppMenuTreeResult success(String bizAppNumber, String bizAppName,
                                             List<AppMenuNodeInfo> menus) {
        AppMenuTreeResult result = new AppMenuTreeResult();
        result.success = true;
        result.bizAppNumber = bizAppNumber;
        result.bizAppName = bizAppName;
        result.menus = menus;
        return result;
    }

    /**
     * Fills only the failure fields, so bizAppNumber, bizAppName and menus stay null. The explicit
     * false matches the field default.
     */
    public static AppMenuTreeResult fail(String errorCode, String message) {
        AppMenuTreeResult result = new AppMenuTreeResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    // ========== getter/setter ==========

    public boolean isSuccess() { return success; }
    /**
     * Because the setters are public, a caller can set success and the error fields independently
     * and produce combinations the factories never create.
     */
    public void setSuccess(boolean success) { this.success = success; }

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getBizAppNumber() { return bizAppNumber; }
    public void setBizAppNumber(String bizAppNumber) { this.bizAppNumber = bizAppNumber; }

    public String getBizAppName() { return bizAppName; }
    public void setBizAppName(String bizAppName) { this.bizAppName = bizAppName; }

    public List<AppMenuNodeInfo> getMenus() { return menus; }
    public void setMenus(List<AppMenuNodeInfo> menus) { this.menus = menus; }
}
