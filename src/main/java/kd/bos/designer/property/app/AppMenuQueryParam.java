/*
 * Request body for reading an application's menu tree, located by application ID or number. It can
 * optionally be narrowed to one parent node and asked whether to include all descendants. No field
 * carries a validation constraint, so an empty body is accepted at this level.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 查询菜单树入参
 */
@ApiModel
public class AppMenuQueryParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "IFL734JG740")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "kdec_contract")
    private String bizAppNumber;

    /**
     * No constraint, so null and an empty string both reach the consumer and must be handled
     * there.
     */
    @ApiParam(value = "父菜单ID，空表示查全部树", example = "N7F4H9J2T6W")
    private String parentMenuId;

    /**
     * A primitive field initialized to true, so it can never be null, and an instance whose setter
     * is never called reports true.
     */
    @ApiParam(value = "是否包含所有下级，默认true", example = "true")
    private boolean includeChildren = true;

    public AppMenuQueryParam() {
    }

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getBizAppNumber() { return bizAppNumber; }
    public void setBizAppNumber(String bizAppNumber) { this.bizAppNumber = bizAppNumber; }

    public String getParentMenuId() { return parentMenuId; }
    public void setParentMenuId(String parentMenuId) { this.parentMenuId = parentMenuId; }

    public boolean isIncludeChildren() { return includeChildren; }
    public void setIncludeChildren(boolean includeChildren) { this.includeChildren = includeChildren; }
}
