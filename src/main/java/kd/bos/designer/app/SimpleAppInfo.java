/*
 * One app inside a cloud of the listAll answer: its id, number, name and description in the
 * requested language, its kind (devType), its ISV and whether it is enabled (deploystatus).
 */
package kd.bos.designer.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 应用简要信息
 *
 */
@ApiModel
public class SimpleAppInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each field starts null and is set only through its setter; the class checks nothing, so any
     * mix of filled and empty fields is serialized as it stands.
     */
    @ApiParam("应用ID")
    private String appId;

    @ApiParam("应用编码")
    private String appNumber;

    /**
     * A single String, so it carries one language's text only; other languages are not held here.
     */
    @ApiParam("应用名称（当前语种）")
    private String appName;

    @ApiParam("应用描述（当前语种）")
    private String appDescription;

    /**
     * Kept as a String code; this class gives no meaning to its values.
     */
    @ApiParam("应用类型")
    private String devType;

    /**
     * Stored as given; nothing here compares it with the current developer.
     */
    @ApiParam("开发商标识")
    private String isv;

    /**
     * A String, not a boolean, so its enabled and disabled values are whatever text the caller
     * sets; nothing here checks them.
     */
    @ApiParam("启用状态")
    private String deploystatus;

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

    public String getAppDescription() {
        return appDescription;
    }

    public void setAppDescription(String appDescription) {
        this.appDescription = appDescription;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getDeploystatus() {
        return deploystatus;
    }

    public void setDeploystatus(String deploystatus) {
        this.deploystatus = deploystatus;
    }
}
