/*
 * Outcome of one KSQL translation, built through the success or fail factories so that only one
 * group of fields is filled. Success fills dbType and translatedSql; failure fills errorCode and
 * message. The controller reads isSuccess to decide which group to forward.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * KSQL 翻译结果.
 */
@ApiModel
public class KsqlTransResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("错误码")
    private String errorCode;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("目标数据库类型")
    private String dbType;

    @ApiParam("翻译后的 SQL 文本")
    private String translatedSql;

    /**
     * errorCode and message stay null on this path.
     */
    public static KsqlTransResult success(String dbType, String translatedSql) {
        KsqlTransResult r = new KsqlTransResult();
        r.success = true;
        r.dbType = dbType;
        r.translatedSql = translatedSql;
        return r;
    }

    /**
     * dbType and translatedSql stay null here, and success is false, the same as for a fresh
     * instance.
     */
    public static KsqlTransResult fail(String errorCode, String message) {
        KsqlTransResult r = new KsqlTransResult();
        r.success = false;
        r.errorCode = errorCode;
        r.message = message;
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * The setters change fields one at a time and do not enforce the success/failure grouping the
     * factories keep.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getTranslatedSql() {
        return translatedSql;
    }

    public void setTranslatedSql(String translatedSql) {
        this.translatedSql = translatedSql;
    }
}
