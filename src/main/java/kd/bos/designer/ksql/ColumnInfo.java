/*
 * One entry of the listColumns answer: a column of a physical table as the route's metadata reader
 * describes it. Any value the reader could not give stays null.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 表字段信息.
 */
@ApiModel
public class ColumnInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("字段名")
    private String columnName;

    @ApiParam("数据类型")
    private String dataType;

    @ApiParam("是否可空")
    private Boolean nullable;

    @ApiParam("字段注释")
    private String comment;

    public ColumnInfo(String columnName, String dataType, Boolean nullable, String comment) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.nullable = nullable;
        this.comment = comment;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public Boolean getNullable() {
        return nullable;
    }

    public String getComment() {
        return comment;
    }
}
