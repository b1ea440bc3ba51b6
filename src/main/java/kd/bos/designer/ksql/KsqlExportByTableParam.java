/*
 * Request body for the exportByTable endpoint, which names a database route, a table and the
 * columns to export. routeKey, tableName and fields must be non-blank, enforced through @NotBlank
 * when the controller validates the parameter. where and orderBy carry raw clause text without
 * their keywords, and no constraint in this class checks their content. Among the controller's
 * declared codes, KSQL_WHERE_INVALID and KSQL_ORDER_INVALID name rejections of these fragments.
 * genBatchSql and batchSize start at false and 1000 through field initializers.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * KSQL 按"库+表+字段"导出脚本 REST 入参。
 */
@ApiModel
public class KsqlExportByTableParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "数据库路由key（如 sys、log、sys.meta）", required = true)
    private String routeKey;

    @NotBlank
    @ApiParam(value = "表名（如 T_BAS_DEVAPP）", required = true)
    private String tableName;

    @NotBlank
    @ApiParam(value = "字段清单，逗号分隔；支持 f1+f2 as pk 别名语法；必须包含主键", required = true)
    private String fields;

    /**
     * This may be null or empty because no annotation constrains it. The same holds for orderBy,
     * fileName and headerDesc below.
     */
    @ApiParam("WHERE 条件（不含 WHERE 关键字），可空")
    private String where;

    @ApiParam("ORDER BY 字段（不含 ORDER BY 关键字），可空")
    private String orderBy;

    @ApiParam("脚本文件名（不含扩展名），默认取 tableName")
    private String fileName;

    @ApiParam("脚本头描述，可空")
    private String headerDesc;

    /**
     * The type is a boxed Boolean, so a setter can store null. The false default applies only when
     * the setter is never called.
     */
    @ApiParam("是否生成批量脚本，默认 false")
    private Boolean genBatchSql = Boolean.FALSE;

    /**
     * The default of 1000 comes from this initializer. The [1, 5000] range in the description has
     * no matching constraint annotation in this class.
     */
    @ApiParam("批量脚本每批数据量，范围 [1, 5000]，默认 1000；仅 genBatchSql=true 时生效")
    private Integer batchSize = 1000;

    /** @return 路由 */
    public String getRouteKey() {
        return routeKey;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    /** @return 表名 */
    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** @return 字段 */
    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    /** @return 条件 */
    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    /** @return 排序 */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** @return 文件名 */
    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** @return 脚本头描述 */
    public String getHeaderDesc() {
        return headerDesc;
    }

    public void setHeaderDesc(String headerDesc) {
        this.headerDesc = headerDesc;
    }

    /** @return 批量 */
    public Boolean getGenBatchSql() {
        return genBatchSql;
    }

    public void setGenBatchSql(Boolean genBatchSql) {
        this.genBatchSql = genBatchSql;
    }

    /** @return 批次大小 */
    public Integer getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(Integer batchSize) {
        this.batchSize = batchSize;
    }
}
