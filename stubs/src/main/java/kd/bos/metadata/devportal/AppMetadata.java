/*
 * Stand-in for the host platform: an app's metadata, read from and saved to the t_meta_bizapp row
 * (and its _l names), the app's function groups in t_meta_bizunit and its menus (the row's fdata) by
 * AppMetaServiceHelper.
 */
package kd.bos.metadata.devportal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;

public class AppMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private LocaleString name = new LocaleString();
    private String devType;
    private String parentId;
    private String masterId;
    private String bizCloudID;
    private String inheritPath;
    private String isv;
    private AppElement appElement = new AppElement();
    private List<AppFunctionPacketElement> appFunctionPackets = new ArrayList<>();
    private List<AppMenuElement> appMenus = new ArrayList<>();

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

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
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

    public String getBizCloudID() {
        return bizCloudID;
    }

    public void setBizCloudID(String bizCloudID) {
        this.bizCloudID = bizCloudID;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public AppElement getAppElement() {
        return appElement;
    }

    public List<AppFunctionPacketElement> getAppFunctionPackets() {
        return appFunctionPackets;
    }

    public List<AppMenuElement> getAppMenus() {
        return appMenus;
    }
}
