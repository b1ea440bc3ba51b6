/*
 * Carries one KingScript record that can be bound when a plugin is registered. It is a
 * serializable bean: AvailableScriptQueryService.queryAvailableScripts fills its fields from a
 * single query row, and callers read them back through plain getters. Fpk and className are the
 * two values a registration call reuses. In beans built by that query, className is never blank,
 * because rows without it are dropped.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 可用的KingScript脚本信息（从同应用下IDE动态脚本记录获取）
 * 用于插件注册时选择可绑定的脚本
 */
@ApiModel
public class AvailableScriptInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled from the record's id column, not from a separate key field.
     */
    @ApiParam("脚本记录ID（注册时作为fpk传入）")
    private String fpk;

    @ApiParam("脚本完整路径（注册时作为className传入）")
    private String className;

    @ApiParam("脚本名称")
    private String scriptName;

    @ApiParam("脚本编码")
    private String scriptNumber;

    @ApiParam("脚本类型")
    private String scriptType;

    @ApiParam("脚本描述")
    private String description;

    /**
     * Taken from the bizappid column, so it may name an inherited parent app rather than the
     * form's own app.
     */
    @ApiParam("脚本所属应用ID")
    private String bizAppId;

    public String getFpk() {
        return fpk;
    }

    public void setFpk(String fpk) {
        this.fpk = fpk;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String scriptName) {
        this.scriptName = scriptName;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }

    public void setScriptNumber(String scriptNumber) {
        this.scriptNumber = scriptNumber;
    }

    public String getScriptType() {
        return scriptType;
    }

    public void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }
}
