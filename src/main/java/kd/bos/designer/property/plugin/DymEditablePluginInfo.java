/*
 * Describes one plugin registered on a form or its entity, as a serializable bean that
 * DymEditablePluginQueryByMetaService fills and exposes through getters and setters. The nested
 * PluginLocation enum records where the plugin was found. operationKey and operationName are set
 * only for OPERATION entries, and pluginType holds one of the strings JAVA, KINGSCRIPT or
 * JAVASCRIPT.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 动态表单可编辑插件信息
 */
@ApiModel
public class DymEditablePluginInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 插件位置类型
     */
    public enum PluginLocation {
        /** 单据表单 */
        BILL_FORM("BillFormAp"),
        /** 列表表单 */
        LIST_FORM("ListFormAp"),
        /** 移动单据表单 */
        MOBILE_BILL_FORM("MobileBillFormAp"),
        /** 移动列表表单 */
        MOBILE_LIST_FORM("MobileListFormAp"),
        /** 操作 */
        OPERATION("Operation"),
        /** 基础资料控制器 */
        BASEDATA_CONTROLLER("BaseEntity");

        /**
         * Fixed label string for each constant, readable through getLabel; the query service
         * stores the constant itself in location, not this label.
         */
        private final String label;

        PluginLocation(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    @ApiParam("插件类全限定名")
    private String className;

    @ApiParam("插件描述")
    private String description;

    /**
     * A Boolean rather than a boolean, so it stays null until set; the three-argument constructor
     * leaves it null.
     */
    @ApiParam("是否启用")
    private Boolean enabled;

    @ApiParam("所属应用ID")
    private String bizAppId;

    @ApiParam("插件所属位置类型")
    private PluginLocation location;

    @ApiParam("操作Key，仅OPERATION类型有值")
    private String operationKey;

    @ApiParam("操作名称，仅OPERATION类型有值")
    private String operationName;

    @ApiParam("插件类型：JAVA=Java插件, KINGSCRIPT=KingScript脚本插件, JAVASCRIPT=旧JS插件(存量)")
    private String pluginType;

    @ApiParam("脚本插件FPK标识")
    private String fpk;

    public DymEditablePluginInfo() {
    }

    /**
     * Sets only location, className and description; enabled, bizAppId, pluginType, fpk and the
     * operation fields remain null.
     */
    public DymEditablePluginInfo(PluginLocation location, String className, String description) {
        this.location = location;
        this.className = className;
        this.description = description;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public PluginLocation getLocation() {
        return location;
    }

    public void setLocation(PluginLocation location) {
        this.location = location;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getPluginType() {
        return pluginType;
    }

    public void setPluginType(String pluginType) {
        this.pluginType = pluginType;
    }

    public String getFpk() {
        return fpk;
    }

    public void setFpk(String fpk) {
        this.fpk = fpk;
    }

    /**
     * Prints location, then the operation key only when it is non-null, then className and
     * enabled; description, bizAppId, operationName, pluginType and fpk are left out. An enabled
     * operation entry with key save and class a.B prints DymEditablePluginInfo{location=OPERATION,
     * operationKey='save', className='a.B', enabled=true}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DymEditablePluginInfo{");
        sb.append("location=").append(location);
        if (operationKey != null) {
            sb.append(", operationKey='").append(operationKey).append('\'');
        }
        sb.append(", className='").append(className).append('\'');
        sb.append(", enabled=").append(getEnabled());
        sb.append('}');
        return sb.toString();
    }
}
