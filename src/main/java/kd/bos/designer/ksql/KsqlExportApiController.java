/*
 * Exposes five POST endpoints under /ai-meta/ksql: two generate KSQL pre-insert scripts, and three
 * list database routes, tables and columns. Every endpoint runs the same gate in a fixed order.
 * checkProdEnv runs first, then checkAdmin, and each returns null to let the call pass or a
 * message that becomes the failure text. Only after both pass does the endpoint call
 * KsqlExportService or KsqlMetaService. Export failures come back inside KsqlExportResult and are
 * passed through unchanged, while the listing endpoints turn exceptions into error codes by
 * reading a prefix in IllegalArgumentException messages.
 */
package kd.bos.designer.ksql;

import java.io.Serializable;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiErrorCode;
import kd.bos.openapi.common.custom.annotation.ApiErrorCodes;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * KSQL 预插数据脚本导出 REST API。
 * <p>
 * 控制器只做入口校验与结果包装，导出逻辑由 {@link KsqlExportService} 完成。
 *
 * <h3>环境开关</h3>
 * 每个对外接口统一在入口调用 {@link #checkProdEnv()}：
 * <ul>
 *   <li>{@link EnvTypeHelper#isProductEnv()} 为真时（生产环境）返回中文提示并拒绝接口请求。</li>
 *   <li>{@link EnvTypeHelper#isDeploying()} 为真时（系统升级期间）返回中文提示并拒绝接口请求。</li>
 * </ul>
 * 判定抛异常时按"拒绝"处理。
 *
 * <h3>权限校验（仅管理员可用）</h3>
 * 环境校验通过后再调用 {@link #checkAdmin()}，非管理员拒绝。
 */
@ApiController(value = "devportal", desc = "KSQL 预插数据脚本导出")
@ApiMapping("/ai-meta/ksql")
@ApiErrorCodes({
        // These are the codes the endpoints below return. KSQL_PROD_DENIED and
        // KSQL_PERMISSION_DENIED come from the gate. DBROUTE_INVALID and PARAM_INVALID come from
        // exception translation in listTables and listColumns. Any other code reaches the caller
        // through KsqlExportResult.getErrorCode() or the catch-all KSQL_EXPORT_FAIL.
        @ApiErrorCode(code = "PARAM_INVALID", desc = "参数校验失败"),
        @ApiErrorCode(code = "KSQL_PARAM_NULL", desc = "请求体为空"),
        @ApiErrorCode(code = "KSQL_PARAM_MISSING", desc = "必填参数缺失"),
        @ApiErrorCode(code = "KSQL_FORM_NOT_FOUND", desc = "表单不存在"),
        @ApiErrorCode(code = "KSQL_NO_TABLE", desc = "未导出任何表（实体无 alias 或无匹配数据）"),
        @ApiErrorCode(code = "KSQL_EXPORT_FAIL", desc = "脚本生成失败"),
        @ApiErrorCode(code = "DBROUTE_INVALID", desc = "routeKey 不在白名单"),
        @ApiErrorCode(code = "KSQL_TABLE_INVALID", desc = "tableName 含非法字符"),
        @ApiErrorCode(code = "KSQL_FIELDS_INVALID", desc = "fields 含非法项或数量超限"),
        @ApiErrorCode(code = "KSQL_WHERE_INVALID", desc = "where 含非法子句、子查询或危险字符"),
        @ApiErrorCode(code = "KSQL_ORDER_INVALID", desc = "orderBy 含非法项或危险字符"),
        @ApiErrorCode(code = "KSQL_IDS_INVALID", desc = "ids 格式非法或超出长度限制"),
        @ApiErrorCode(code = "KSQL_PERMISSION_DENIED", desc = "当前用户非管理员，无权导出 KSQL 脚本"),
        @ApiErrorCode(code = "KSQL_PROD_DENIED", desc = "生产环境 / 系统升级期间禁止使用 KSQL 导出功能")
})
public class KsqlExportApiController implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Log log = LogFactory.getLog(KsqlExportApiController.class);

    /** 元数据服务。 */
    private final KsqlMetaService metaService = new KsqlMetaService();

    // The export service is given this controller's own metaService field, so both exports and the
    // listing endpoints work through one metadata service object per controller instance.
    private final KsqlExportService exportService = new KsqlExportService(metaService);

    /**
     * 环境开关：生产环境与系统升级期必须拒绝。
     *
     * <h4>判定逻辑（任一命中即拒绝）</h4>
     * <ol>
     *   <li>{@link EnvTypeHelper#isProductEnv()}：当前为生产环境</li>
     *   <li>{@link EnvTypeHelper#isDeploying()}：平台升级过程中</li>
     * </ol>
     *
     * @return null=放行；非 null=直接作为 {@code KSQL_PROD_DENIED} 的 message 返回给调用方
     */
    private String checkProdEnv() {
        try {
            // The production check comes before the upgrade check, so a production system that is
            // also upgrading reports the production message (KsqlExportApiController_0), not the
            // upgrade one.
            if (EnvTypeHelper.isProductEnv()) {
                return ResManager.loadKDString("为保证环境稳定，生产环境暂不允许使用KSQL导出功能。",
                        "KsqlExportApiController_0", "bos-designer-ai");
            }
            if (EnvTypeHelper.isDeploying()) {
                return ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作。",
                        "KsqlExportApiController_1", "bos-designer-ai");
            }
            // Returning null is the only way to pass; every other path, including the catch below,
            // yields a non-null refusal text.
            return null;
        } catch (Throwable t) {
            // 异常只记日志，对调用方返回统一提示并拒绝
            log.error("KsqlExportApiController.checkProdEnv failed", t);
            // Any Throwable, Errors included, fails closed. The caller gets a fixed localized
            // refusal instead of the exception detail, which is only logged.
            return ResManager.loadKDString("环境校验异常，默认禁止此操作，请联系管理员检查服务端日志。",
                    "KsqlExportApiController_2", "bos-designer-ai");
        }
    }

    /**
     * 检查当前请求用户是否为平台管理员，判定依赖 {@link PermissionServiceHelper#isAdminUser(long)}。
     *
     * @return null=放行；非 null=直接作为 {@code KSQL_PERMISSION_DENIED} 的 message 返回给调用方
     */
    private String checkAdmin() {
        try {
            // If RequestContext.get() yields null, the call on rc throws, and the catch below
            // turns that into a refusal instead of letting the request through.
            RequestContext rc = RequestContext.get();
            long userId = rc.getCurrUserId();
            // A user id of 0 counts as no logged-in user and is refused before the permission
            // service is consulted.
            if (userId == 0L) {
                return "current user not found";
            }
            if (PermissionServiceHelper.isAdminUser(userId)) {
                return null;
            }
            // Unlike the environment messages, these refusal texts are fixed English literals and
            // are not loaded through ResManager.
            return "only admin can access KSQL API";
        } catch (Throwable t) {
            // 异常只记日志，对调用方返回统一提示并拒绝
            log.error("KsqlExportApiController.checkAdmin failed", t);
            return "admin check failed, please check server logs";
        }
    }

    /**
     * 按"库+表+字段"生成 KSQL 预插数据脚本。
     *
     * @param param 导出参数，必须包含 routeKey/tableName/fields
     * @return 脚本导出结果
     */
    @ApiPostMapping(value = "/exportByTable", desc = "按表导出 KSQL 预插脚本")
    public CustomApiResult<@ApiResponseBody("脚本导出结果") KsqlExportResult> exportByTable(
            @NotNull @Valid @ApiRequestBody("按表导出参数") KsqlExportByTableParam param) {
        // 环境开关前置——生产环境/升级期直接拒绝，不进入后续权限校验与业务逻辑
        String envErr = checkProdEnv();
        if (envErr != null) {
            return CustomApiResult.fail("KSQL_PROD_DENIED", envErr);
        }
        // 仅放行管理员
        String adminErr = checkAdmin();
        if (adminErr != null) {
            return CustomApiResult.fail("KSQL_PERMISSION_DENIED", adminErr);
        }
        // The service reports failure through the result object, not through an exception. On
        // success the whole result is wrapped as the payload; on failure only its error code and
        // message are kept.
        KsqlExportResult result = exportService.exportByTable(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 按"表单编码+主键清单"生成 KSQL 预插数据脚本。
     *
     * @param param 导出参数，必须包含 formNumber 与 ids
     * @return 脚本导出结果
     */
    @ApiPostMapping(value = "/exportByObject", desc = "按对象导出 KSQL 预插脚本")
    public CustomApiResult<@ApiResponseBody("脚本导出结果") KsqlExportResult> exportByObject(
            @NotNull @Valid @ApiRequestBody("按对象导出参数") KsqlExportByObjectParam param) {
        // 环境开关前置——生产环境/升级期直接拒绝，不进入后续权限校验与业务逻辑
        String envErr = checkProdEnv();
        if (envErr != null) {
            return CustomApiResult.fail("KSQL_PROD_DENIED", envErr);
        }
        // 仅放行管理员
        String adminErr = checkAdmin();
        if (adminErr != null) {
            return CustomApiResult.fail("KSQL_PERMISSION_DENIED", adminErr);
        }
        // This follows the same gate-then-unwrap sequence as exportByTable, but delegates to
        // exportByObject, which takes the form number and id list.
        KsqlExportResult result = exportService.exportByObject(param);
        if (result.isSuccess()) {
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail(result.getErrorCode(), result.getMessage());
    }

    /**
     * 列出可用的数据库路由。
     */
    @ApiPostMapping(value = "/listDbRoutes", desc = "查询可用数据库路由列表")
    public CustomApiResult<@ApiResponseBody("数据库路由列表") List<DbRouteInfo>> listDbRoutes() {
        // 环境开关前置——生产环境/升级期直接拒绝
        String envErr = checkProdEnv();
        if (envErr != null) {
            return CustomApiResult.fail("KSQL_PROD_DENIED", envErr);
        }
        // 仅放行管理员
        String adminErr = checkAdmin();
        if (adminErr != null) {
            return CustomApiResult.fail("KSQL_PERMISSION_DENIED", adminErr);
        }
        try {
            // Route listing takes no input, so the only failure path is an exception from the meta
            // service.
            List<DbRouteInfo> routes = metaService.listDbRoutes();
            return CustomApiResult.success(routes);
        } catch (Throwable t) {
            log.error("KsqlExportApiController.listDbRoutes failed", t);
            // Every exception here collapses to KSQL_EXPORT_FAIL with a fixed message, so no
            // exception text reaches the caller.
            return CustomApiResult.fail("KSQL_EXPORT_FAIL", "listDbRoutes failed, please check server logs");
        }
    }

    /**
     * 列出指定路由下的用户表。
     */
    @ApiPostMapping(value = "/listTables", desc = "查询指定路由下的用户表")
    public CustomApiResult<@ApiResponseBody("用户表名列表") List<String>> listTables(
            @NotNull @Valid @ApiRequestBody("列出用户表参数") KsqlListTablesParam param) {
        // 环境开关前置——生产环境/升级期直接拒绝
        String envErr = checkProdEnv();
        if (envErr != null) {
            return CustomApiResult.fail("KSQL_PROD_DENIED", envErr);
        }
        // 仅放行管理员
        String adminErr = checkAdmin();
        if (adminErr != null) {
            return CustomApiResult.fail("KSQL_PERMISSION_DENIED", adminErr);
        }
        try {
            List<String> tables = metaService.listTables(param.getRouteKey());
            return CustomApiResult.success(tables);
        } catch (IllegalArgumentException iae) {
            // routeKey 不在白名单走 DBROUTE_INVALID
            String msg = iae.getMessage() == null ? "" : iae.getMessage();
            if (msg.startsWith("DBROUTE_INVALID")) {
                // The code and colon prefix is stripped from the message. For example,
                // "DBROUTE_INVALID:abc" becomes code DBROUTE_INVALID with message "abc", since the
                // stripped prefix is 16 characters including the colon.
                return CustomApiResult.fail("DBROUTE_INVALID", msg.substring("DBROUTE_INVALID:".length()));
            }
            // Any other IllegalArgumentException text goes to the caller verbatim under
            // PARAM_INVALID.
            return CustomApiResult.fail("PARAM_INVALID", msg);
        } catch (Throwable t) {
            log.error("KsqlExportApiController.listTables failed", t);
            // All other exceptions become KSQL_EXPORT_FAIL with a fixed message, as in
            // listDbRoutes.
            return CustomApiResult.fail("KSQL_EXPORT_FAIL", "listTables failed, please check server logs");
        }
    }

    /**
     * 列出指定表的字段清单。
     */
    @ApiPostMapping(value = "/listColumns", desc = "查询指定表的字段清单")
    public CustomApiResult<@ApiResponseBody("列清单") List<ColumnInfo>> listColumns(
            @NotNull @Valid @ApiRequestBody("列出列参数") KsqlListColumnsParam param) {
        // 环境开关前置——生产环境/升级期直接拒绝
        String envErr = checkProdEnv();
        if (envErr != null) {
            return CustomApiResult.fail("KSQL_PROD_DENIED", envErr);
        }
        // 仅放行管理员
        String adminErr = checkAdmin();
        if (adminErr != null) {
            return CustomApiResult.fail("KSQL_PERMISSION_DENIED", adminErr);
        }
        try {
            List<ColumnInfo> cols = metaService.listColumns(param.getRouteKey(), param.getTableName());
            return CustomApiResult.success(cols);
        } catch (IllegalArgumentException iae) {
            String msg = iae.getMessage() == null ? "" : iae.getMessage();
            // The route prefix is checked before the parameter prefix, so a message starting with
            // DBROUTE_INVALID is never reported as PARAM_INVALID.
            if (msg.startsWith("DBROUTE_INVALID")) {
                return CustomApiResult.fail("DBROUTE_INVALID", msg.substring("DBROUTE_INVALID:".length()));
            }
            if (msg.startsWith("PARAM_INVALID")) {
                // This strips the 14-character "PARAM_INVALID:" prefix, so "PARAM_INVALID:xyz" is
                // reported as PARAM_INVALID with message "xyz". Unprefixed messages fall through
                // to the next line with their full text.
                return CustomApiResult.fail("PARAM_INVALID", msg.substring("PARAM_INVALID:".length()));
            }
            return CustomApiResult.fail("PARAM_INVALID", msg);
        } catch (Throwable t) {
            log.error("KsqlExportApiController.listColumns failed", t);
            return CustomApiResult.fail("KSQL_EXPORT_FAIL", "listColumns failed, please check server logs");
        }
    }
}
