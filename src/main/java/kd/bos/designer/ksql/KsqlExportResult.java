/*
 * Outcome of one KSQL pre-insert script export, built through the success or fail factories so
 * that only one group of fields is filled. Success fills the script (Base64 of the whole text), its
 * line count, the first lines as a preview, the tables exported and the builders' XML attachments
 * (Base64 by file name, or null when there are none); failure fills errorCode and message. The
 * controller reads isSuccess to decide which group to forward.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * KSQL 预插数据脚本导出结果.
 */
@ApiModel
public class KsqlExportResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("脚本文件名（不含扩展名）")
    private String scriptName;

    @ApiParam("脚本内容（Base64，UTF-8）")
    private String scriptBase64;

    @ApiParam("脚本总行数")
    private int totalLines;

    @ApiParam("脚本前若干行预览")
    private List<String> previewLines;

    @ApiParam("导出的表")
    private List<String> tables;

    @ApiParam("XML 附件（文件名 -> Base64 内容），无附件时为空")
    private Map<String, String> xmlFiles;

    /**
     * errorCode and message stay null on this path.
     */
    public static KsqlExportResult success(String scriptName, String scriptBase64, int totalLines,
            List<String> previewLines, List<String> tables, Map<String, String> xmlFiles) {
        KsqlExportResult r = new KsqlExportResult();
        r.success = true;
        r.scriptName = scriptName;
        r.scriptBase64 = scriptBase64;
        r.totalLines = totalLines;
        r.previewLines = previewLines;
        r.tables = tables;
        r.xmlFiles = xmlFiles;
        return r;
    }

    /**
     * Every script field stays empty here, and success is false.
     */
    public static KsqlExportResult fail(String errorCode, String message) {
        KsqlExportResult r = new KsqlExportResult();
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getScriptBase64() {
        return scriptBase64;
    }

    public int getTotalLines() {
        return totalLines;
    }

    public List<String> getPreviewLines() {
        return previewLines;
    }

    public List<String> getTables() {
        return tables;
    }

    public Map<String, String> getXmlFiles() {
        return xmlFiles;
    }
}
