/*
 * Request body for a partial update of an application's settings. The application is found by ID
 * or by code, and every other field is optional: null means the stored value is kept. This is why
 * the codes and flags are all Strings or a boxed Integer rather than primitives. The bean does no
 * parsing and no cross-field checking, so pairings such as an open type with its matching link or
 * form code are left to whatever consumes the request.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用修改请求参数
 * 
 * bizAppId 和 bizAppNumber 必填其一，优先使用 bizAppId
 */
@ApiModel
public class AppUpdateParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "应用ID，与bizAppNumber二选一（必填其一），优先使用bizAppId", example = "HOF7294GTL")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "test_app")
    private String bizAppNumber;

    @ApiParam(value = "应用名称（null表示不修改）", example = "测试应用")
    private String name;

    @ApiParam(value = "应用描述（null表示不修改）", example = "这是一个测试应用")
    private String description;

    /**
     * The flag is sent as the text "1" or "0" rather than as a boolean, so an unset value can be
     * told apart from hidden.
     */
    @ApiParam(value = "可见性: 1可见, 0不可见（null表示不修改）", example = "1")
    private String visible;

    /**
     * The annotations on homeURL and mainFormNumber pair value "1" with homeURL and "0" with
     * mainFormNumber. Both fields can still be set together, because nothing here enforces the
     * pairing.
     */
    @ApiParam(value = "打开方式: 0新页签, 1新窗口, 2模态框（null表示不修改）", example = "0")
    private String openType;

    @ApiParam(value = "外部链接地址(openType=1时)（null表示不修改）", example = "https://example.com")
    private String homeURL;

    @ApiParam(value = "首页表单编码(openType=0时)（null表示不修改）", example = "kdec_main_form")
    private String mainFormNumber;

    @ApiParam(value = "应用图标URL（null表示不修改）", example = "https://example.com/icon.png")
    private String iconUrl;

    /**
     * A plain code string naming the database instance. This class does not look it up or validate
     * it.
     */
    @ApiParam(value = "数据库分库编码（通过 /ai-meta/app/listDbInstances 查询可用分库）（null表示不修改）", example = "secd")
    private String dbroute;

    @ApiParam(value = "应用背景图片URL（null表示不修改）", example = "https://example.com/bg.png")
    private String backImage;

    /**
     * A boxed Integer, so leaving it out keeps the current order instead of resetting it to 0.
     */
    @ApiParam(value = "应用序号（null表示不修改）", example = "10")
    private Integer sequence;

    @ApiParam(value = "应用简码（null表示不修改）", example = "test")
    private String simpleNumber;

    /**
     * Several values go into one comma-separated string, for example "1,2" for two user types. Any
     * splitting happens outside this bean.
     */
    @ApiParam(value = "适用用户类型，多值逗号分隔（null表示不修改）", example = "1,2")
    private String userType;

    @ApiParam(value = "职能类型（null表示不修改）", example = "1")
    private String orgFunc;

    @ApiParam(value = "是否全员应用: 1是, 0否（null表示不修改）", example = "0")
    private String allUserApp;

    /**
     * Kept separate from openType and set independently of it. This class does not keep the two
     * consistent.
     */
    @ApiParam(value = "首页表单类型: 0表单首页, 1外部链接（null表示不修改）", example = "0")
    private String mainFormType;

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getHomeURL() {
        return homeURL;
    }

    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

    public String getMainFormNumber() {
        return mainFormNumber;
    }

    public void setMainFormNumber(String mainFormNumber) {
        this.mainFormNumber = mainFormNumber;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getDbroute() {
        return dbroute;
    }

    public void setDbroute(String dbroute) {
        this.dbroute = dbroute;
    }

    public String getBackImage() {
        return backImage;
    }

    public void setBackImage(String backImage) {
        this.backImage = backImage;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public String getSimpleNumber() {
        return simpleNumber;
    }

    public void setSimpleNumber(String simpleNumber) {
        this.simpleNumber = simpleNumber;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getAllUserApp() {
        return allUserApp;
    }

    public void setAllUserApp(String allUserApp) {
        this.allUserApp = allUserApp;
    }

    public String getMainFormType() {
        return mainFormType;
    }

    public void setMainFormType(String mainFormType) {
        this.mainFormType = mainFormType;
    }
}
