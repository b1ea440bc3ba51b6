/*
 * Stand-in for the host platform: the common part of a form's or an entity's metadata, the
 * properties the metadata store indexes (id, number, name, model type, app, ISV, parent).
 */
package kd.bos.metadata;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String key;
    private LocaleString name;
    private String modelType;
    private String bizappId;
    private String isv;
    private String parentId;
    private String devType;
    private boolean enableGlobalExtLimits;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public LocaleString getName() { return name; }
    public void setName(LocaleString name) { this.name = name; }
    public String getModelType() { return modelType; }
    public void setModelType(String modelType) { this.modelType = modelType; }
    public String getBizappId() { return bizappId; }
    public void setBizappId(String bizappId) { this.bizappId = bizappId; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getDevType() { return devType; }
    public void setDevType(String devType) { this.devType = devType; }
    public boolean isEnableGlobalExtLimits() { return enableGlobalExtLimits; }
    public void setEnableGlobalExtLimits(boolean enableGlobalExtLimits) { this.enableGlobalExtLimits = enableGlobalExtLimits; }
}
