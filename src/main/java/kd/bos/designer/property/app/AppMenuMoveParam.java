/*
 * Request body for moving one menu node up or down, located by application ID or number plus the
 * menu's ID. Both menuId and direction must be non-blank for bean validation to pass, but
 * direction is not limited to particular words here.
 */
package kd.bos.designer.property.app;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 移动菜单入参
 */
@ApiModel
public class AppMenuMoveParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "应用ID，与bizAppNumber二选一，优先使用bizAppId", example = "IFL734JG740")
    private String bizAppId;

    @ApiParam(value = "应用编码，与bizAppId二选一", example = "kdec_contract")
    private String bizAppNumber;

    @NotBlank
    @ApiParam(value = "菜单ID", required = true, example = "M3K8P2Q5R7X")
    private String menuId;

    /**
     * NotBlank only requires text; "left" passes validation just as "up" and "down" do.
     */
    @NotBlank
    @ApiParam(value = "移动方向: up / down", required = true, example = "up")
    private String direction;

    public AppMenuMoveParam() {
    }

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }

    public String getBizAppNumber() { return bizAppNumber; }
    public void setBizAppNumber(String bizAppNumber) { this.bizAppNumber = bizAppNumber; }

    public String getMenuId() { return menuId; }
    public void setMenuId(String menuId) { this.menuId = menuId; }

    public String getDirection() { return direction; }
    public void setDirection(String direction) { this.direction = direction; }
}
