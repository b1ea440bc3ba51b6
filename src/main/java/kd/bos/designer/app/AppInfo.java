/*
 * Holds the view of one application that AppDetailResult carries back from a detail query. All
 * fields are Strings, including ids, codes and the create and modify times, so status codes
 * compare as text ("2", not 2) and times carry whatever format the filling code chose. The bean
 * has a no-argument constructor and no validation: the filling code sets fields one by one, and
 * any field left unset stays null.
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用详细信息
 *
 */
@ApiModel
public class AppInfo implements Serializable {

    /**
     * Fixed at 1L so serialized instances stay compatible; changing it breaks deserialization of
     * earlier serialized forms.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 应用ID
     */
    @ApiParam("应用ID")
    private String id;

    /**
     * 应用编码
     */
    @ApiParam("应用编码")
    private String number;

    /**
     * 应用名称
     */
    @ApiParam("应用名称")
    private String name;

    /**
     * 应用描述
     */
    @ApiParam("应用描述")
    private String description;

    /**
     * 所属业务云ID
     */
    @ApiParam("所属业务云ID")
    private String bizCloudId;

    /**
     * 所属业务云名称
     */
    @ApiParam("所属业务云名称")
    private String bizCloudName;

    /**
     * 开发类型: 0原厂, 1预置, 2扩展
     */
    @ApiParam("开发类型: 0原厂, 1预置, 2扩展")
    private String devType;

    /**
     * 部署状态: 1未启用, 2已启用
     */
    @ApiParam("部署状态: 1未启用, 2已启用")
    private String deploystatus;

    /**
     * 可见性: 1可见, 0不可见
     */
    @ApiParam("可见性: 1可见, 0不可见")
    private String visible;

    /**
     * 打开方式
     */
    @ApiParam("打开方式")
    private String openType;

    /**
     * 外部链接
     */
    @ApiParam("外部链接")
    private String homeURL;

    /**
     * 首页表单ID
     */
    @ApiParam("首页表单ID")
    private String mainFormId;

    /**
     * 首页表单名称
     */
    @ApiParam("首页表单名称")
    private String mainFormName;

    /**
     * 父应用ID（扩展应用时有值）
     */
    @ApiParam("父应用ID（扩展应用时有值）")
    private String parentId;

    /**
     * 主应用ID（扩展应用时有值）
     */
    @ApiParam("主应用ID（扩展应用时有值）")
    private String masterId;

    /**
     * 开发商标识
     */
    @ApiParam("开发商标识")
    private String isv;

    /**
     * 创建时间
     */
    @ApiParam("创建时间")
    private String createTime;

    /**
     * 修改时间
     */
    @ApiParam("修改时间")
    private String modifyTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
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

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizCloudName() {
        return bizCloudName;
    }

    public void setBizCloudName(String bizCloudName) {
        this.bizCloudName = bizCloudName;
    }

    public String getDevType() {
        return devType;
    }

    /**
     * Stored unchecked. Code testing for an extension app should compare with the string "2" using
     * equals, because == on Strings compares references.
     */
    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getDeploystatus() {
        return deploystatus;
    }

    /**
     * The lower-case s breaks the camelCase used elsewhere, and JavaBean introspection derives the
     * property name "deploystatus" from this getter and setter pair. Renaming the accessors
     * therefore changes the exposed property name.
     */
    public void setDeploystatus(String deploystatus) {
        this.deploystatus = deploystatus;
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

    /**
     * No value list is documented on this bean. AppCreateParam's annotation gives 0, 1 and 2, with
     * homeURL used for 1 and the main form for 0; here the main form is reported as an id and a
     * name rather than a number.
     */
    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getHomeURL() {
        return homeURL;
    }

    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

    public String getMainFormId() {
        return mainFormId;
    }

    public void setMainFormId(String mainFormId) {
        this.mainFormId = mainFormId;
    }

    public String getMainFormName() {
        return mainFormName;
    }

    public void setMainFormName(String mainFormName) {
        this.mainFormName = mainFormName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getCreateTime() {
        return createTime;
    }

    /**
     * Times are kept as text with no parsing. Sorting them compares characters, which gives
     * chronological order only if the filling code uses a fixed-width, most-significant-first
     * format.
     */
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
