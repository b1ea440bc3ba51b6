/*
 * Serializable API response for the extend-form pre-check, built through five static factories
 * that each set a consistent combination of flags. fail and formNotExtendable report an
 * unsuccessful check with an error code and message. appUsable, hasAvailableExtApps and
 * needExtendApp all report an extendable form and differ in which application fields they fill.
 * Fields a factory does not assign keep their defaults, false or null.
 */
package kd.bos.designer.form;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ExtendFormPreCheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * True only for the three extendable outcomes; both failure factories leave it false.
     */
    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    /**
     * False both for formNotExtendable and, by default, for fail, so this flag alone cannot tell a
     * non-extendable form from another failure; errorCode does.
     */
    @ApiParam("表单是否允许扩展")
    private boolean formExtendable;

    @ApiParam("当前应用是否可直接用于扩展")
    private boolean appUsable;

    /**
     * Filled by appUsable, which passes back the usable app itself, and by hasAvailableExtApps;
     * null for needExtendApp and both failures.
     */
    @ApiParam("推荐使用的扩展应用ID（当appUsable=false且有可用扩展应用时）")
    private String recommendedExtAppId;

    @ApiParam("推荐使用的扩展应用名称")
    private String recommendedExtAppName;

    /**
     * Only hasAvailableExtApps sets this, and it stores the caller's list reference directly;
     * later changes to that list show through here.
     */
    @ApiParam("当前开发商可用的扩展应用列表（当appUsable=false且有多个可选扩展应用时）")
    private List<ExtAppInfo> availableExtApps;

    @ApiParam("是否需要先扩展应用（当没有任何可用扩展应用时为true）")
    private boolean needExtendApp;

    /**
     * Set only by needExtendApp, the one outcome with no recommended app.
     */
    @ApiParam("源表单所属应用ID（用于扩展应用时的父应用）")
    private String sourceAppId;

    @ApiParam("表单的功能分组ID")
    private String bizUnitId;

    @ApiParam("表单的功能分组名称")
    private String bizUnitName;

    /**
     * One candidate extension app. The four-argument constructor takes appId, appNumber, appName
     * and isv in that order; the no-arg constructor plus setters build it field by field.
     */
    @ApiModel
    public static class ExtAppInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        @ApiParam("应用ID")
        private String appId;

        @ApiParam("应用编码")
        private String appNumber;

        @ApiParam("应用名称")
        private String appName;

        @ApiParam("开发商标识")
        private String isv;

        public ExtAppInfo() {
        }

        public ExtAppInfo(String appId, String appNumber, String appName, String isv) {
            this.appId = appId;
            this.appNumber = appNumber;
            this.appName = appName;
            this.isv = isv;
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

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getIsv() {
            return isv;
        }

        public void setIsv(String isv) {
            this.isv = isv;
        }
    }

    /**
     * The flags match what fail leaves by default, because both formExtendable and appUsable end
     * up false either way. The two differ only in the error code and message the caller supplies.
     */
    public static ExtendFormPreCheckResult formNotExtendable(String errorCode, String message) {
        ExtendFormPreCheckResult result = new ExtendFormPreCheckResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        result.formExtendable = false;
        result.appUsable = false;
        return result;
    }

    /**
     * The only outcome with appUsable=true. The recommended app fields carry the current app,
     * availableExtApps stays null and needExtendApp is false.
     */
    public static ExtendFormPreCheckResult appUsable(String extAppId, String extAppName,
                                                      String bizUnitId, String bizUnitName) {
        ExtendFormPreCheckResult result = new ExtendFormPreCheckResult();
        result.success = true;
        result.formExtendable = true;
        result.appUsable = true;
        result.recommendedExtAppId = extAppId;
        result.recommendedExtAppName = extAppName;
        result.bizUnitId = bizUnitId;
        result.bizUnitName = bizUnitName;
        result.needExtendApp = false;
        return result;
    }

    /**
     * appUsable=false together with needExtendApp=false separates this case from needExtendApp.
     * For example, two candidate apps come back in the list, and one of them is named as the
     * recommendation by ID and name.
     */
    public static ExtendFormPreCheckResult hasAvailableExtApps(List<ExtAppInfo> extApps,
                                                                String recommendedExtAppId,
                                                                String recommendedExtAppName,
                                                                String bizUnitId, String bizUnitName) {
        ExtendFormPreCheckResult result = new ExtendFormPreCheckResult();
        result.success = true;
        result.formExtendable = true;
        result.appUsable = false;
        result.availableExtApps = extApps;
        result.recommendedExtAppId = recommendedExtAppId;
        result.recommendedExtAppName = recommendedExtAppName;
        result.bizUnitId = bizUnitId;
        result.bizUnitName = bizUnitName;
        result.needExtendApp = false;
        return result;
    }

    /**
     * No recommendation and no list are returned; sourceAppId is the only app ID, and
     * needExtendApp=true is the signal that no candidate exists.
     */
    public static ExtendFormPreCheckResult needExtendApp(String sourceAppId,
                                                          String bizUnitId, String bizUnitName) {
        ExtendFormPreCheckResult result = new ExtendFormPreCheckResult();
        result.success = true;
        result.formExtendable = true;
        result.appUsable = false;
        result.needExtendApp = true;
        result.sourceAppId = sourceAppId;
        result.bizUnitId = bizUnitId;
        result.bizUnitName = bizUnitName;
        return result;
    }

    /**
     * Sets only success, errorCode and message; every other flag stays false and every other field
     * stays null.
     */
    public static ExtendFormPreCheckResult fail(String errorCode, String message) {
        ExtendFormPreCheckResult result = new ExtendFormPreCheckResult();
        result.success = false;
        result.errorCode = errorCode;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The setters bypass the factories and can produce combinations none of them builds, such as
     * appUsable and needExtendApp both true.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isFormExtendable() {
        return formExtendable;
    }

    public void setFormExtendable(boolean formExtendable) {
        this.formExtendable = formExtendable;
    }

    public boolean isAppUsable() {
        return appUsable;
    }

    public void setAppUsable(boolean appUsable) {
        this.appUsable = appUsable;
    }

    public String getRecommendedExtAppId() {
        return recommendedExtAppId;
    }

    public void setRecommendedExtAppId(String recommendedExtAppId) {
        this.recommendedExtAppId = recommendedExtAppId;
    }

    public String getRecommendedExtAppName() {
        return recommendedExtAppName;
    }

    public void setRecommendedExtAppName(String recommendedExtAppName) {
        this.recommendedExtAppName = recommendedExtAppName;
    }

    public List<ExtAppInfo> getAvailableExtApps() {
        return availableExtApps;
    }

    public void setAvailableExtApps(List<ExtAppInfo> availableExtApps) {
        this.availableExtApps = availableExtApps;
    }

    public boolean isNeedExtendApp() {
        return needExtendApp;
    }

    public void setNeedExtendApp(boolean needExtendApp) {
        this.needExtendApp = needExtendApp;
    }

    public String getSourceAppId() {
        return sourceAppId;
    }

    public void setSourceAppId(String sourceAppId) {
        this.sourceAppId = sourceAppId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public String getBizUnitName() {
        return bizUnitName;
    }

    public void setBizUnitName(String bizUnitName) {
        this.bizUnitName = bizUnitName;
    }
}
