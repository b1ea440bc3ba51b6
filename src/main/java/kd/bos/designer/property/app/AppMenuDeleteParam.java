/*
 * Request body for deleting one menu node, located by application ID or number plus the menu's ID.
 * Only menuId is constrained, so bean validation rejects a blank ID before the controller runs.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 删除菜单入参
 */
@ApiModel
public class AppMenuDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "IFL734JG740")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "kdec_contract")
    private String bizAppNumber;

    /**
     * NotBlank rejects null, empty and whitespace-only IDs; the application locators stay optional
     * here.
     */
    @NotBlank
    @ApiParam(value = "菜单ID", required = true, example = "M3K8P2Q5R7X")
    private String menuId;

    public AppMenuDeleteParam() {
    }

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getBizAppNumber() { return bizAppNumber; }
    public void setBizAppNumber(String bizAppNumber) { this.bizAppNumber = bizAppNumber; }

    public String getMenuId() { return menuId; }
    public void setMenuId(String menuId) { this.menuId = menuId; }
}
