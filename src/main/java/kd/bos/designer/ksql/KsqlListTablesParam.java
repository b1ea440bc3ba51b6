/*
 * Request bean carrying only the route key of the datasource whose physical tables are listed; the
 * field is required through NotBlank, exposed to the open API as a required parameter, and
 * returned by its getter as set.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * List physical tables in a datasource route.
 */
@ApiModel
public class KsqlListTablesParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Database route key (e.g. sys/log/sys.meta). */
    @NotBlank
    @ApiParam(value = "数据库路由key（如 sys、log、sys.meta）", required = true)
    private String routeKey;

    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }
}
