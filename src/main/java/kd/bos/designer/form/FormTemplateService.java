/*
 * Builds form template lists from the metadata database. Public templates come from one fixed
 * master app plus the apps whose masterId points to it. Business templates come from every app in
 * the requesting app's cloud. Each entry point checks app-field formats, requires modelType,
 * resolves the locale, runs a loader, and retries once with the system default language if the
 * list is empty. Loaders bind app IDs into a ? IN clause with a positional SqlParameter array and
 * filter rows into a new list.
 */
package kd.bos.designer.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.config.EnvConfigurationUtil;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.pureplatform.PurePlatformBlackList;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 表单模板服务：公共模板列表查询、业务模板列表查询
 */
public class FormTemplateService {

    private static final Log LOG = LogFactory.getLog(FormTemplateService.class);

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    /**
     * Used both as the masterId filter for finding related apps and as an app ID added to the
     * public search scope itself.
     */
    private static final String BOS_BASE_APP_MASTER_ID = "0a1f79d7000024ac";

    /** appId 格式校验正则 */
    private static final Pattern APP_ID_PATTERN = Pattern.compile("[A-Za-z0-9_+=/\\-]{1,64}");
    /** appNumber 格式校验正则 */
    private static final Pattern APP_NUMBER_PATTERN = Pattern.compile("[A-Za-z0-9_\\-]{1,64}");

    /**
     * 校验请求参数，拦截非法字符
     *
     * @return 校验失败时返回错误结果，校验通过返回 null
     */
    private FormTemplateListResult validateParam(FormTemplateParam param) {
        // Only checks the format of app fields that are present; blank values pass here and each
        // caller handles them. A null return means valid, so callers must test for null before
        // going on.
        String bizAppId = param.getBizAppId();
        // APP_ID_PATTERN takes 1 to 64 letters, digits or _+=/- characters, so IFL734JG740 passes
        // while a value containing a space or quote fails.
        if (StringUtils.isNotBlank(bizAppId) && !APP_ID_PATTERN.matcher(bizAppId).matches()) {
            return FormTemplateListResult.fail(
                    "PARAM_INVALID",
                    ResManager.loadKDString("bizAppId格式不合法", "FormTemplateParam_0", BOS_DESIGNER_AI));
        }
        String bizAppNumber = param.getBizAppNumber();
        // The number pattern is narrower than the ID pattern: it allows no +, = or /, so
        // kdec_contract passes but a+b fails.
        if (StringUtils.isNotBlank(bizAppNumber) && !APP_NUMBER_PATTERN.matcher(bizAppNumber).matches()) {
            return FormTemplateListResult.fail(
                    "PARAM_INVALID",
                    ResManager.loadKDString("bizAppNumber格式不合法", "FormTemplateParam_1", BOS_DESIGNER_AI));
        }
        return null;
    }

    /**
     * 获取公共模板列表
     * <p>
     * 根据模型类型和语言标识查询基础应用及其关联应用下的公共模板。
     */
    public FormTemplateListResult getPublicTemplates(FormTemplateParam param) {
        // The format check runs first, so a request with a bad bizAppId and a blank modelType
        // reports the bizAppId error.
        FormTemplateListResult validateResult = validateParam(param);
        if (validateResult != null) {
            return validateResult;
        }
        String modelType = param.getModelType();
        if (StringUtils.isBlank(modelType)) {
            return FormTemplateListResult.fail(
                    "PARAM_INVALID",
                    ResManager.loadKDString("modelType不能为空", "FormTemplateService_0", BOS_DESIGNER_AI));
        }

        // A blank locale becomes the current language locale as a string, for example zh_CN.
        String localeId = resolveLocaleId(param.getLocaleId());
        try {
            List<FormTemplateInfo> templates = loadPublicTemplates(modelType, localeId);

            // 回退：当前语言无结果时尝试默认语言
            if (templates.isEmpty()) {
                // The retry happens only when the default language differs. For example, request
                // en_US, get no rows, default is zh_CN, so reload with zh_CN. The loader appends a
                // blank-page entry for most model types, so the list is empty here only for
                // ReportFormModel or LogBillFormModel with no matching rows.
                String defaultLocaleId = InteServiceHelper.getDefaultLangNumber();
                if (!defaultLocaleId.equals(localeId)) {
                    templates = loadPublicTemplates(modelType, defaultLocaleId);
                }
            }

            return FormTemplateListResult.success(templates);
        } catch (Exception e) {
            // Any exception raised inside the try block, including SQL errors rethrown as
            // KDException by the handler, is logged and reported as QUERY_TEMPLATE_FAIL.
            LOG.error("Failed to query public templates, modelType=" + modelType, e);
            return FormTemplateListResult.fail(
                    "QUERY_TEMPLATE_FAIL",
                    ResManager.loadKDString("查询公共模板失败", "FormTemplateService_1", BOS_DESIGNER_AI));
        }
    }

    /**
     * 获取业务模板列表
     * <p>
     * 根据模型类型、语言标识和应用参数查询业务模板。
     * 支持通过 bizAppId 或 bizAppNumber 任选其一传入应用标识。
     */
    public FormTemplateListResult getBizTemplates(FormTemplateParam param) {
        FormTemplateListResult validateResult = validateParam(param);
        if (validateResult != null) {
            return validateResult;
        }
        String modelType = param.getModelType();
        if (StringUtils.isBlank(modelType)) {
            return FormTemplateListResult.fail(
                    "PARAM_INVALID",
                    ResManager.loadKDString("modelType不能为空", "FormTemplateService_0", BOS_DESIGNER_AI));
        }

        // bizAppId 和 bizAppNumber 至少传一个
        if (StringUtils.isBlank(param.getBizAppId()) && StringUtils.isBlank(param.getBizAppNumber())) {
            // Both fields blank is rejected before any lookup. A value that is present but unknown
            // is handled further down.
            return FormTemplateListResult.fail(
                    "PARAM_INVALID",
                    ResManager.loadKDString("获取业务模板时bizAppId或bizAppNumber不能同时为空", "FormTemplateService_2", BOS_DESIGNER_AI));
        }

        // 统一解析 bizAppId
        String bizAppId = resolveBizAppId(param.getBizAppId(), param.getBizAppNumber());
        // resolveBizAppId returns a supplied ID unchanged, so null here comes only from a
        // bizAppNumber that matches no app.
        if (StringUtils.isBlank(bizAppId)) {
            return FormTemplateListResult.fail(
                    "APP_NOT_FOUND",
                    ResManager.loadKDString("应用不存在", "FormTemplateService_3", BOS_DESIGNER_AI));
        }

        // The app lookup above runs outside the try block, so an exception from it is not turned
        // into QUERY_TEMPLATE_FAIL.
        String localeId = resolveLocaleId(param.getLocaleId());
        try {
            List<FormTemplateInfo> templates = loadBizTemplates(modelType, localeId, bizAppId);

            // 回退：当前语言无结果时尝试默认语言
            if (templates.isEmpty()) {
                // Uses the same single default-language retry as the public path, with the same
                // app scope.
                String defaultLocaleId = InteServiceHelper.getDefaultLangNumber();
                if (!defaultLocaleId.equals(localeId)) {
                    templates = loadBizTemplates(modelType, defaultLocaleId, bizAppId);
                }
            }

            return FormTemplateListResult.success(templates);
        } catch (Exception e) {
            LOG.error("Failed to query biz templates, modelType=" + modelType + ", bizAppId=" + bizAppId, e);
            return FormTemplateListResult.fail(
                    "QUERY_TEMPLATE_FAIL",
                    ResManager.loadKDString("查询业务模板失败", "FormTemplateService_4", BOS_DESIGNER_AI));
        }
    }

    /**
     * 加载公共模板
     */
    private List<FormTemplateInfo> loadPublicTemplates(String modelType, String localeId) {
        // Result order: matching rows sorted by number, minus OEM-excluded entries, then an
        // optional blank-page entry at the end.
        List<FormTemplateInfo> templates = new ArrayList<>();

        // 卡片模型特殊处理
        if ("WidgetFormModel".equals(modelType)) {
            // Card models skip the database and locale entirely and get one fixed entry, with no
            // blank page added.
            templates.add(new FormTemplateInfo("bos_card_template_new",
                    ResManager.loadKDString("卡片模板", "FormTemplateService_5", BOS_DESIGNER_AI), modelType));
            return templates;
        }

        // 加载 masterId 为基础应用的应用 ID 列表
        QFilter appFilter = new QFilter("masterId", "=", BOS_BASE_APP_MASTER_ID);
        // Only the map's keys, the app IDs, are used.
        Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_bizapp", "id", new QFilter[] {appFilter});

        // 收集所有应用 ID（含基础应用），跳过格式非法的 ID
        List<String> appIds = new ArrayList<>(appMap.size() + 1);
        // Keys that are not strings or that fail APP_ID_PATTERN are dropped, so every bound ID has
        // the same format as request IDs.
        for (Object id : appMap.keySet()) {
            if (id instanceof String && isValidAppId((String) id)) {
                appIds.add((String) id);
            }
        }
        // The master ID is always added last, so the IN list has at least one marker.
        appIds.add(BOS_BASE_APP_MASTER_ID);

        // PrepareStatement 参数化 SQL 构建
        int n = appIds.size();
        // The array order must follow the ? markers in the SQL. With two apps, params[0] and
        // params[1] are the app IDs, params[2] is 1, params[3] is %BillFormModel% and params[4] is
        // the locale.
        SqlParameter[] params = new SqlParameter[n + 3];
        for (int i = 0; i < n; i++) {
            params[i] = new SqlParameter(":FBIZAPPID" + i, java.sql.Types.VARCHAR, appIds.get(i));
        }
        params[n]     = new SqlParameter(":FISTEMPLATE", java.sql.Types.CHAR, "1");
        // The % wrapping makes this a substring match, which is why LogBillFormModel has to be
        // excluded below when BillFormModel is requested.
        params[n + 1] = new SqlParameter(":FMODELTYPE",  java.sql.Types.VARCHAR, "%" + modelType + "%");
        params[n + 2] = new SqlParameter(":FLOCALEID",   java.sql.Types.VARCHAR, localeId);

        StringBuilder sql = new StringBuilder();
        sql.append("select a.fnumber, b.fname, a.fmodeltype");
        sql.append(" from t_meta_entitydesign a, t_meta_entitydesign_l b");
        sql.append(" where a.ftype != '2'");
        sql.append(" and a.fbizappid in (").append(buildPlaceholders(n)).append(')');
        sql.append(" and a.fistemplate=?");
        sql.append(" and a.fmodeltype like ?");
        // BillFormModel 需排除 LogBillFormModel
        if ("BillFormModel".equals(modelType)) {
            // This is a literal with no ? marker, so it does not shift the positional parameters.
            sql.append(" and a.fmodeltype != 'LogBillFormModel'");
        }
        sql.append(" and b.flocaleid=?");
        // The join keeps only forms that have a name row in the requested locale.
        sql.append(" and a.fnumber=b.fnumber");
        sql.append(" order by a.fnumber asc");

        DB.query(DBRoute.meta, sql.toString(), params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet resultSet) throws KDException {
                try {
                    while (resultSet.next()) {
                        String number = resultSet.getString(1);
                        // Blank numbers skip both exclusion checks but are still added to the
                        // list.
                        if (StringUtils.isNotBlank(number)) {
                            // 排除 flextpl 表单
                            if ("bos_flextpl".equals(number)) {
                                continue;
                            }
                            // 排除黑名单中的表单
                            if (isExclusion(number)) {
                                continue;
                            }
                        }
                        // Columns are read by position in select order: number, localized name,
                        // model type.
                        templates.add(new FormTemplateInfo(
                                number,
                                resultSet.getString(2),
                                resultSet.getString(3)));
                    }
                    return null;
                } catch (SQLException e) {
                    // getPublicTemplates catches this and reports QUERY_TEMPLATE_FAIL.
                    throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("error:%s", e.getMessage())});
                }
            }
        });

        // OEM 环境下排除 bos_rptqingtpl 模板
        if (DevVerifyServiceHelper.isOEMEnv()) {
            // Filtering runs after the query, so it leaves the SQL and its parameters unchanged.
            templates.removeIf(t -> "bos_rptqingtpl".equals(t.getNumber()));
        }

        // 添加"空白页面"选项（报表模型和日志模型不添加）
        if (!"ReportFormModel".equals(modelType)
                && !"LogBillFormModel".equals(modelType)) {
            // Appended last, after the sorted rows, which keeps the list non-empty for every other
            // model type.
            templates.add(new FormTemplateInfo("blankPage",
                    ResManager.loadKDString("空白页面", "FormTemplateService_6", BOS_DESIGNER_AI), modelType));
        }

        return templates;
    }

    /**
     * 加载业务模板
     * <ul>
     *   <li>卡片模型：按继承路径查询，仅保留 t_meta_formdesign.fisInherit 为 true 的卡片</li>
     *   <li>其他模型：按模型类型查询，仅保留 t_meta_formdesign.fisInherit 为 true 的表单</li>
     * </ul>
     */
    private List<FormTemplateInfo> loadBizTemplates(String modelType, String localeId, String bizAppId) {
        List<FormTemplateInfo> templates = new ArrayList<>();

        // 收集所属云下的应用 ID 列表（含当前应用）
        List<String> appIds = collectCloudAppIds(bizAppId);
        // With no valid app ID there is nothing to search. Returning early also keeps an empty IN
        // () out of the SQL.
        if (appIds.isEmpty()) {
            return templates;
        }

        int n = appIds.size();
        String inPlaceholders = buildPlaceholders(n);

        // The two branches bind their parameters in different orders to match their own SQL, so
        // the arrays are built separately.
        if ("WidgetFormModel".equals(modelType)) {
            // 卡片模型：通过继承路径 + fisInherit 过滤
            SqlParameter[] params = new SqlParameter[n + 4];
            for (int i = 0; i < n; i++) {
                params[i] = new SqlParameter(":FBIZAPPID" + i, java.sql.Types.VARCHAR, appIds.get(i));
            }
            // Card templates are selected by a fixed inheritance-path segment rather than by model
            // type.
            params[n]     = new SqlParameter(":FINHERITPATH", java.sql.Types.VARCHAR, "%/910EZ6ZX680%");
            params[n + 1] = new SqlParameter(":FLOCALEID",    java.sql.Types.VARCHAR, localeId);
            params[n + 2] = new SqlParameter(":FISTEMPLATE",  java.sql.Types.CHAR, "1");
            // Order matches the card SQL: app IDs, inherit path, locale, fistemplate, then ftype.
            params[n + 3] = new SqlParameter(":ftype",        java.sql.Types.CHAR, "2");

            // Three-way join on fnumber, so a card needs a locale name row and a form design row
            // to appear at all.
            String sql = "select a.fnumber, b.fname, c.fisinherit"
                    + " from t_meta_entitydesign a, t_meta_entitydesign_l b, t_meta_formdesign c"
                    + " where a.fbizappid in (" + inPlaceholders + ")"
                    + " and a.finheritpath like ?"
                    + " and b.flocaleid=?"
                    + " and a.fistemplate=?"
                    + " and a.ftype!=?"
                    + " and a.fnumber=b.fnumber"
                    + " and a.fnumber=c.fnumber"
                    + " order by a.fnumber asc";

            DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet resultSet) throws KDException {
                    try {
                        while (resultSet.next()) {
                            // 仅保留 fisInherit=true 的记录
                            boolean isInherit = resultSet.getBoolean("fisInherit");
                            if (!isInherit) {
                                continue;
                            }
                            // Reports the requested model type, since this query does not select
                            // fmodeltype.
                            templates.add(new FormTemplateInfo(
                                    resultSet.getString(1),
                                    resultSet.getString(2),
                                    modelType));
                        }
                        return null;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("error:%s", e.getMessage())});
                    }
                }
            });
        } else {
            // 其他模型：按模型类型 + fisInherit 过滤
            SqlParameter[] params = new SqlParameter[n + 4];
            for (int i = 0; i < n; i++) {
                params[i] = new SqlParameter(":FBIZAPPID" + i, java.sql.Types.VARCHAR, appIds.get(i));
            }
            // Order matches the SQL below: app IDs, fistemplate, model type pattern, locale, then
            // ftype.
            params[n]     = new SqlParameter(":FISTEMPLATE", java.sql.Types.CHAR, "1");
            params[n + 1] = new SqlParameter(":FMODELTYPE",  java.sql.Types.VARCHAR, "%" + modelType + "%");
            params[n + 2] = new SqlParameter(":FLOCALEID",   java.sql.Types.VARCHAR, localeId);
            params[n + 3] = new SqlParameter(":ftype",       java.sql.Types.CHAR, "2");

            // Unlike the public query, this join also requires a t_meta_formdesign row.
            String sql = "select a.fnumber, b.fname, a.fmodeltype, c.fisinherit"
                    + " from t_meta_entitydesign a, t_meta_entitydesign_l b, t_meta_formdesign c"
                    + " where a.fbizappid in (" + inPlaceholders + ")"
                    + " and a.fistemplate=?"
                    + " and a.fmodeltype like ?"
                    + " and b.flocaleid=?"
                    + " and a.ftype!=?"
                    + " and a.fnumber=b.fnumber"
                    + " and a.fnumber=c.fnumber"
                    + " order by a.fnumber asc";

            DB.query(DBRoute.meta, sql, params, new ResultSetHandler<Void>() {
                @Override
                public Void handle(ResultSet resultSet) throws KDException {
                    try {
                        while (resultSet.next()) {
                            // 仅保留 fisInherit=true 的记录
                            boolean isInherit = resultSet.getBoolean("fisInherit");
                            if (!isInherit) {
                                continue;
                            }
                            // The model type comes from the row and can differ from the requested
                            // one because of the substring match.
                            templates.add(new FormTemplateInfo(
                                    resultSet.getString(1),
                                    resultSet.getString(2),
                                    resultSet.getString(3)));
                        }
                        return null;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[] {String.format("error:%s", e.getMessage())});
                    }
                }
            });
        }

        // Can be empty, which triggers the caller's default-language retry.
        return templates;
    }

    /**
     * 收集当前应用所属云下的所有应用 ID，再加上当前应用。
     * <p>
     * 应用元数据不存在时只返回当前应用。
     */
    private List<String> collectCloudAppIds(String bizAppId) {
        List<String> result = new ArrayList<>();

        // When no metadata is found, the result is the app alone, or empty if its ID fails the
        // pattern.
        AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        if (appMetadata == null) {
            if (isValidAppId(bizAppId)) {
                result.add(bizAppId);
            }
            return result;
        }

        String bizCloudId = appMetadata.getBizCloudID();
        // A null array leaves the current app as the only entry.
        JSONArray bizAppObjects = DevportalUtil.getAppsInCloud(bizCloudId);
        if (bizAppObjects != null) {
            for (int i = 0; i < bizAppObjects.size(); i++) {
                // Each element is cast to JSONObject and its id to String. An element of another
                // type throws ClassCastException, which getBizTemplates reports as
                // QUERY_TEMPLATE_FAIL.
                JSONObject appInfo = (JSONObject) bizAppObjects.get(i);
                String appId = (String) appInfo.get("id");
                // 跳过非法 appId，过滤当前应用（已在下方统一添加）
                if (isValidAppId(appId) && !appId.equals(bizAppId)) {
                    result.add(appId);
                }
            }
        }
        // 加入当前应用
        if (isValidAppId(bizAppId)) {
            result.add(bizAppId);
        }
        return result;
    }

    /**
     * 校验 appId 格式是否合法
     */
    private static boolean isValidAppId(String s) {
        // Used both for IDs read back from caches and for request IDs, so every ID bound into the
        // SQL has passed this pattern.
        return s != null && APP_ID_PATTERN.matcher(s).matches();
    }

    /**
     * 生成 SQL IN 子句的占位符列表，如 n=3 → "?,?,?"
     */
    private static String buildPlaceholders(int n) {
        // Both callers ensure n is at least one, since an empty string here would produce in ().
        if (n <= 0) {
            return "";
        }
        // Capacity n*2 covers n markers and n-1 commas. For example, n=3 gives ?,?,? of length 5
        // within a capacity of 6.
        StringBuilder sb = new StringBuilder(n * 2);
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * 解析语言标识：优先使用传入的 localeId，未传入时使用当前语言环境
     */
    private String resolveLocaleId(String localeId) {
        if (StringUtils.isNotBlank(localeId)) {
            return localeId;
        }
        // Reached only for a null or blank localeId.
        return Lang.get().getLocale().toString();
    }

    /**
     * 解析应用ID：优先使用 bizAppId，未传入时通过 bizAppNumber 查询应用
     */
    private String resolveBizAppId(String bizAppId, String bizAppNumber) {
        // A supplied ID is returned without checking that it exists, and bizAppNumber is then
        // ignored.
        if (StringUtils.isNotBlank(bizAppId)) {
            return bizAppId;
        }
        if (StringUtils.isNotBlank(bizAppNumber)) {
            QFilter filter = new QFilter("number", "=", bizAppNumber);
            // This is an exact match on number. If several apps share it, the first key in the
            // map's iteration order is taken.
            Map<Object, DynamicObject> appMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_devportal_bizapp", "id,number", new QFilter[] {filter});
            if (!appMap.isEmpty()) {
                return (String) appMap.keySet().iterator().next();
            }
        }
        return null;
    }

    /**
     * 判断是否为黑名单模板
     * <p>
     * 纯平台环境读取移动模板黑名单，其他环境不排除
     */
    private static boolean isExclusion(String number) {
        // Applies to every public template row, whatever the requested model type. Outside
        // pure-platform environments nothing is excluded.
        if (EnvConfigurationUtil.isPurePlatform()) {
            return PurePlatformBlackList.getMobileTplBlackList().contains(number);
        }
        return false;
    }
}
