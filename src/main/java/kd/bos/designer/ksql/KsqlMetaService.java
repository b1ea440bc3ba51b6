/*
 * Answers metadata questions for a KSQL designer: which database routes may be used, which user
 * tables and columns a route holds, and which entity id a form number maps to. Every table or
 * column query first rebuilds the allowed-route map from devportal through loadDbInstances. A
 * route is therefore checked against the current instance list on each call, and nothing is kept
 * between calls. Column details are read by reflection from whatever metadata object MetaFactory
 * returns for the route's database type. The class has no instance fields.
 */
package kd.bos.designer.ksql;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.meta.MetaFactory;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * KSQL 元数据查询服务.
 * <ul>
 *     <li>db routes 从 {@link DevportalUtil#getDbInstanceList()} 动态取；</li>
 *     <li>非 OEM: 全量返回；OEM: 收窄到 {log, sys.meta, sys, secd, wfs}；</li>
 *     <li>表名从 KSQL_USERTABLES 查；</li>
 *     <li>字段按表元数据即时拉取（不做缓存）；</li>
 *     <li>form number -> entity id 通过 {@link MetadataDao} 解析 form meta。</li>
 * </ul>
 */
public class KsqlMetaService {

    private static final Log log = LogFactory.getLog(KsqlMetaService.class);

    /** OEM 场景固定白名单。 */
    private static final Set<String> OEM_ALLOWED =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("log", "sys.meta", "sys", "secd", "wfs")));

    // ======================== db route ========================

    /**
     * 调用 devportal 拿到 dbInstance 列表，返回 routeKey -> displayName 的有序映射。
     * <p>
     * 非 OEM: devportal 返回的全部实例。
     * OEM: 在 devportal 返回结果上叠加白名单过滤（{log/sys.meta/sys/secd/wfs}）。
     * <p>
     * Devportal 调用失败 / 返回空：返回空 map（调用失败时记录日志）。
     * <p>
     * 每次调用重新拉取，不缓存。
     */
    private Map<String, String> loadDbInstances() {
        // LinkedHashMap keeps devportal's order, which listDbRoutes then returns. A repeated
        // number keeps its first position but takes the later name.
        Map<String, String> result = new LinkedHashMap<>();
        JSONArray dbInstances;
        // Catching Throwable means even an Error from devportal yields an empty map, and every
        // caller then treats every route key as not allowed.
        try {
            dbInstances = DevportalUtil.getDbInstanceList();
        } catch (Throwable t) {
            log.error("DevportalUtil.getDbInstanceList failed", t);
            return result;
        }
        if (dbInstances == null || dbInstances.isEmpty()) {
            return result;
        }
        // The OEM check runs once per load and only after the list is known to be non-empty.
        boolean isOem = isOemEnvSafe();
        for (Object obj : dbInstances) {
            // Entries that are not JSON objects or have a blank number are skipped silently, since
            // the number becomes the route key.
            if (!(obj instanceof JSONObject)) {
                continue;
            }
            JSONObject item = (JSONObject) obj;
            String number = item.getString("number");
            if (StringUtils.isBlank(number)) {
                continue;
            }
            // OEM 场景收窄；非 OEM 保持 devportal 返回的全量
            if (isOem && !OEM_ALLOWED.contains(number)) {
                continue;
            }
            // A blank name falls back to the number, e.g. {number: "sys", name: ""} is stored as
            // "sys" -> "sys".
            String name = item.getString("name");
            result.put(number, StringUtils.isBlank(name) ? number : name);
        }
        return result;
    }

    /**
     * 安全地判断是否 OEM 环境：DevVerifyServiceHelper 抛出的任何异常或 {@link Error}
     * 都在此兜底，默认按 OEM 场景处理（收窄白名单）。
     */
    private static boolean isOemEnvSafe() {
        try {
            return DevVerifyServiceHelper.isOEMEnv();
        } catch (Throwable t) {
            log.warn("DevVerifyServiceHelper.isOEMEnv check failed, fallback to OEM-allowed set", t);
            return true;
        }
    }

    /**
     * The key is trimmed before lookup, but map keys are stored exactly as devportal returned
     * them. So " sys" matches "sys", while an instance whose own number carries spaces never
     * matches. Each call reaches devportal again.
     */
    public boolean isRouteAllowed(String routeKey) {
        if (StringUtils.isBlank(routeKey)) {
            return false;
        }
        return loadDbInstances().containsKey(routeKey.trim());
    }

    /**
     * Builds one DbRouteInfo per allowed instance, in devportal order, passing an empty string as
     * the third argument. An empty list means devportal failed, returned nothing or had every
     * entry filtered out.
     */
    public List<DbRouteInfo> listDbRoutes() {
        Map<String, String> instances = loadDbInstances();
        List<DbRouteInfo> list = new ArrayList<>(instances.size());
        for (Map.Entry<String, String> entry : instances.entrySet()) {
            list.add(new DbRouteInfo(entry.getKey(), entry.getValue(), ""));
        }
        return list;
    }

    // ======================== tables / columns ========================

    /**
     * 查询目标库下所有用户表（KSQL_USERTABLES.ksql_tabname），排序返回。
     */
    public List<String> listTables(String routeKey) {
        // Only keys present in the current instance list reach DBRoute.of. Any other key fails
        // with the DBROUTE_INVALID prefix in the message.
        if (!isRouteAllowed(routeKey)) {
            throw new IllegalArgumentException("DBROUTE_INVALID:routeKey not in allowed list: " + routeKey);
        }
        // The query is fixed text with no parameters. Rows come back in the database's own
        // ordering of names, and blank names are dropped below.
        String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES order by KSQL_TABNAME";
        return DB.query(DBRoute.of(routeKey.trim()), sql, rs -> {
            List<String> tables = new ArrayList<>(rs.getFetchSize());
            while (rs.next()) {
                String t = rs.getString(1);
                if (StringUtils.isNotBlank(t)) {
                    tables.add(t);
                }
            }
            return tables;
        });
    }

    /**
     * 查询目标库下指定表的字段信息。
     * <p>
     * 通过 {@link MetaFactory#getMeta} 取得元数据对象，再以反射调用
     * `queryColumns(DBRoute, String)` 获取字段列表；失败时抛出 RuntimeException。
     */
    public List<ColumnInfo> listColumns(String routeKey, String tableName) {
        // The route is checked before tableName, so a bad route with a blank table reports
        // DBROUTE_INVALID rather than PARAM_INVALID.
        if (!isRouteAllowed(routeKey)) {
            throw new IllegalArgumentException("DBROUTE_INVALID:routeKey not in allowed list: " + routeKey);
        }
        if (StringUtils.isBlank(tableName)) {
            throw new IllegalArgumentException("PARAM_INVALID:tableName is required");
        }
        DBRoute dbRoute = DBRoute.of(routeKey.trim());
        try {
            // queryColumns is looked up by name on the runtime class, so any meta type with a
            // public queryColumns(DBRoute, String) works. tableName is passed as given, untrimmed.
            Object meta = MetaFactory.getMeta(DB.getDBType(dbRoute));
            Method queryColumns = meta.getClass().getMethod("queryColumns", DBRoute.class, String.class);
            List<?> columns = (List<?>) queryColumns.invoke(meta, dbRoute, tableName);
            if (columns == null) {
                return Collections.emptyList();
            }
            List<ColumnInfo> list = new ArrayList<>(columns.size());
            // Each column object is read through getters looked up by name. A missing or throwing
            // getter leaves only that field null instead of failing the whole list.
            for (Object c : columns) {
                String columnName = reflectStringGetter(c, "getColumnName");
                String dataType = reflectStringGetter(c, "getDataType");
                String comment = reflectStringGetter(c, "getComment");
                Boolean nullable = reflectBooleanGetter(c, "isNullable");
                list.add(new ColumnInfo(columnName, dataType, nullable, comment));
            }
            return list;
        } catch (Throwable t) {
            log.error("listColumns failed: route={}, table={}", routeKey, tableName, t);
            throw new RuntimeException("query columns failed: " + t.getMessage(), t);
        }
    }

    /**
     * Calls a public no-argument getter and returns its value through toString. A null value, a
     * missing method or any thrown error all give null, so callers cannot tell these cases apart.
     */
    private static String reflectStringGetter(Object target, String getter) {
        try {
            Method m = target.getClass().getMethod(getter);
            Object v = m.invoke(target);
            return v == null ? null : v.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only a Boolean result is kept; a primitive boolean getter is boxed by reflection and so is
     * kept too. A getter returning Integer 1 or String "true" gives null, as does any failure.
     */
    private static Boolean reflectBooleanGetter(Object target, String getter) {
        try {
            Method m = target.getClass().getMethod(getter);
            Object v = m.invoke(target);
            return v instanceof Boolean ? (Boolean) v : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ======================== entityNumber -> entityId ========================

    /**
     * form number -> entity id。
     * <p>
     * 路径：MetadataDao.getIdByNumber(formNumber, Form) 取 formId -> MetadataDao.readMeta(formId, Form)
     * 取 FormMetadata -> getEntityId()。
     * 解析失败返回 {@code null}，上层决定是否降级。
     */
    public String resolveEntityIdByFormNumber(String formNumber) {
        // Blank input, an unknown number, or metadata that is not FormMetadata all give null.
        // Exceptions from MetadataDao are not caught here and reach the caller.
        if (StringUtils.isBlank(formNumber)) {
            return null;
        }
        String formId = MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        if (StringUtils.isBlank(formId)) {
            return null;
        }
        Object meta = MetadataDao.readMeta(formId, MetaCategory.Form);
        if (meta instanceof FormMetadata) {
            return ((FormMetadata) meta).getEntityId();
        }
        return null;
    }
}
