/*
 * Request body for the exportByObject endpoint, which names a form by its number and lists record
 * keys as one comma-separated string. Only formNumber and ids carry validation constraints,
 * checked when the controller's @Valid parameter is validated. The optional fields get their
 * defaults from field initializers, so they hold false, 1000 and "1" unless a setter replaces
 * them.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * KSQL 按"表单编码+主键清单"导出脚本 REST 入参。
 */
@ApiModel
public class KsqlExportByObjectParam implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank
    @ApiParam(value = "表单编码，如 bos_devportal_bizapp；服务端自动解析为 entityId", required = true)
    private String formNumber;

    @NotBlank
    @ApiParam(value = "需要导出的主键 id 列表，逗号分隔", required = true)
    private String ids;

    @ApiParam("脚本文件名（不含扩展名），默认取 formNumber")
    private String fileName;

    @ApiParam("脚本头描述，可空")
    private String headerDesc;

    /**
     * The type is a boxed Boolean, so a setter can store null. The false default applies only when
     * the setter is never called.
     */
    @ApiParam("是否生成批量脚本，默认 false")
    private Boolean genBatchSql = Boolean.FALSE;

    @ApiParam("批量脚本每批数据量，范围 [1, 5000]，默认 1000；仅 genBatchSql=true 时生效")
    private Integer batchSize = 1000;

    @ApiParam("多语言表删除匹配规则：'0' 按 FPKID，'1' 按父表主键+FLOCALEID，默认 '1'")
    private String multiLangMatchRule = "1";

    /** @return 编码*/
    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    /** @return 主键 id 列表 */
    public String getIds() {
        return ids;
    }

    public void setIds(String ids) {
        this.ids = ids;
    }

    /** @return 文件名*/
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

    /** @return 是否生成批量脚本 */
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

    /** @return 多语言*/
    public String getMultiLangMatchRule() {
        return multiLangMatchRule;
    }

    public void setMultiLangMatchRule(String multiLangMatchRule) {
        this.multiLangMatchRule = multiLangMatchRule;
    }
}
