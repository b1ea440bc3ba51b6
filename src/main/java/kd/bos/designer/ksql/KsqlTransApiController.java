/*
 * Exposes KSQL translation over the open API: it unwraps the request body, delegates to
 * KsqlTransService and turns the outcome into a CustomApiResult success or failure. One service
 * instance is created with the controller and shared by all calls; that service has only static
 * fields.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * KSQL -> SQL 翻译接口.
 * <p>
 * POST {@code /ai-meta/ksql/translate}
 * POST {@code /ai-meta/ksql/listDbTypes}
 */
@ApiController(value = "devportal", desc = "KSQL 语句翻译")
@ApiMapping("/ai-meta/ksql")
@ApiErrorCodes({
        // KSQL_TRANSLATE_FAIL is also the code returned for any failure of listDbTypes, not only
        // for translation errors.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "KSQL_PARAM_NULL", desc = "请求体为空"),
        @ApiErrorCode(code = "KSQL_PARAM_MISSING", desc = "必填参数缺失"),
        @ApiErrorCode(code = "KSQL_DBTYPE_INVALID", desc = "不支持的数据库类型"),
        @ApiErrorCode(code = "KSQL_TRANSLATE_FAIL", desc = "翻译失败")
})
public class KsqlTransApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(KsqlTransApiController.class);

    private final KsqlTransService transService = new KsqlTransService();

    @ApiPostMapping(value = "/translate", desc = "翻译 KSQL 语句")
    public CustomApiResult<@ApiResponseBody("翻译结果") KsqlTransResult> translate(
            @NotNull @Valid @ApiRequestBody("翻译参数") KsqlTransParam param) {
        // Returns KSQL_PARAM_NULL for a null body even though the parameter is annotated @NotNull,
        // so this path does not depend on validation having run.
        if (param == null) {
            return CustomApiResult.fail("KSQL_PARAM_NULL", "request body is null");
        }
        // Nothing is caught here: the service reports parameter and translation errors as a failed
        // result, and anything it does not catch propagates to the framework.
        KsqlTransResult result = transService.translate(param.getKsql(), param.getDbType());
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        // The service's code and message pass through unchanged, e.g. dbType "oracle" yields
        // KSQL_DBTYPE_INVALID, because the supported names are matched case-sensitively.
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    @ApiPostMapping(value = "/listDbTypes", desc = "列出支持的数据库类型")
    public CustomApiResult<@ApiResponseBody("数据库类型列表") List<DbTypeInfo>> listDbTypes() {
        // Catching Throwable means any failure, even an Error, returns KSQL_TRANSLATE_FAIL with a
        // generic message, while the details go only to the log.
        try {
            return CustomApiResult.success(transService.listDbTypes());
        } catch (Throwable t) {
            log.error("KsqlTransApiController.listDbTypes failed", t);
            return CustomApiResult.fail("KSQL_TRANSLATE_FAIL", "listDbTypes failed, please check server logs");
        }
    }
}
