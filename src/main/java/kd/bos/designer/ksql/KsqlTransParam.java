/*
 * Request body for the translate endpoint, carrying the KSQL text and the target database type
 * name, both annotated as required and non-blank.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * KSQL 语句翻译参数.
 */
@ApiModel
public class KsqlTransParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "KSQL 语句文本", required = true)
    private String ksql;

    /**
     * The value must match a supported name exactly in case; the service trims surrounding
     * whitespace before checking it.
     */
    @NotBlank
    @ApiParam(value = "目标数据库类型（Oracle/SQLServer/PostgreSQL/MySQL/DM/GaussDB/KingBase/Vastbase/TDSQL/Gbase/TiDB/YasDB/OceanBase_Oracle/GoldenDB）", required = true)
    private String dbType;

    public String getKsql() {
        return ksql;
    }

    public void setKsql(String ksql) {
        this.ksql = ksql;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }
}
