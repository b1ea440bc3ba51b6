/*
 * Request bean naming the route key and physical table whose columns are to be listed; both fields
 * are marked NotBlank and documented for the open API, and it is Serializable with a fixed
 * serialVersionUID.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * List columns by route/table.
 */
@ApiModel
public class KsqlListColumnsParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Database route key (e.g. sys/log/sys.meta). */
    @NotBlank
    @ApiParam(value = "数据库路由key", required = true)
    private String routeKey;

    /** Physical table name (for example, t_sys_user). */
    @NotBlank
    @ApiParam(value = "物理表名", required = true)
    private String tableName;

    /**
     * Returns the route key exactly as set, without trimming.
     */
    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
