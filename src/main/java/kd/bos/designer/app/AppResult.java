/*
 * Reports the outcome of application operations. The success factory carries the app id and
 * number, and the fail factory carries an error code and message; both sit on the status fields
 * inherited from BaseAppResult. actionTaken records which path was followed.
 */
package kd.bos.designer.app;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用操作结果
 *
 */
@ApiModel
public class AppResult extends BaseAppResult {

    private static final long serialVersionUID = 1L;

    /**
     * 应用ID
     */
    @ApiParam("应用ID")
    private String appId;

    /**
     * 应用编码
     */
    @ApiParam("应用编码")
    private String appNumber;

    /**
     * 实际执行的动作: created/existed/extended/ext_existed
     */
    @ApiParam("实际执行的动作: created/existed/extended/ext_existed")
    private String actionTaken;

    /**
     * 成功结果
     *
     * @param appId     应用ID
     * @param appNumber 应用编码
     * @return 应用操作结果
     */
    public static AppResult success(String appId, String appNumber) {
        // The success factory does not set actionTaken. A caller that wants to report created,
        // existed, extended or ext_existed must call setActionTaken on the returned object;
        // otherwise the field stays null.
        AppResult result = new AppResult();
        result.setSuccess(true);
        result.appId = appId;
        result.appNumber = appNumber;
        return result;
    }

    /**
     * 失败结果
     *
     * @param errorCode 错误码
     * @param message   错误消息
     * @return 应用操作结果
     */
    public static AppResult fail(String errorCode, String message) {
        AppResult result = new AppResult();
        // A failed result leaves appId, appNumber and actionTaken null, so callers should read
        // them only after checking the success flag.
        result.setSuccess(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getActionTaken() {
        return actionTaken;
    }

    public void setActionTaken(String actionTaken) {
        this.actionTaken = actionTaken;
    }
}
