/*
 * One entry of the listDbRoutes answer: a database route the caller may export from, by its key
 * (the value listTables, listColumns and exportByTable take as routeKey), its display name and a
 * description, which the metadata service leaves empty.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 数据库路由信息.
 */
@ApiModel
public class DbRouteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("数据库路由key")
    private String routeKey;

    @ApiParam("显示名称")
    private String displayName;

    @ApiParam("描述")
    private String description;

    public DbRouteInfo(String routeKey, String displayName, String description) {
        this.routeKey = routeKey;
        this.displayName = displayName;
        this.description = description;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }
}
