/*
 * One entry of the listDbTypes answer: a supported database type name and whether it is the
 * default that translate assumes in its documentation.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 数据库类型信息.
 */
@ApiModel
public class DbTypeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("数据库类型")
    private String dbType;

    @ApiParam("是否默认")
    private boolean isDefault;

    public DbTypeInfo(String dbType, boolean isDefault) {
        this.dbType = dbType;
        this.isDefault = isDefault;
    }

    public String getDbType() {
        return dbType;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
