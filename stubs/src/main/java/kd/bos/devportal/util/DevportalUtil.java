/* Stand-in for the host platform: developer portal helpers over the stored clouds and apps. */
package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.config.StandInSettings;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.isv.ISVService;

public final class DevportalUtil {

    private DevportalUtil() {
    }

    /** The number with the ISV prefix (lower-case ISV id and "_") put in front when it lacks it. */
    public static String autoIsvNumber(String number, String isv) {
        if (isv == null || isv.trim().isEmpty()) {
            return number;
        }
        String prefix = isv.toLowerCase(Locale.ENGLISH) + "_";
        return number.startsWith(prefix) ? number : prefix + number;
    }

    /** Whether the current developer may change a resource of the given ISV. */
    public static boolean checkIsvPermission(String isv) {
        return isv == null || isv.isEmpty() || isv.equals(ISVService.getISVInfo().getId());
    }

    /** Whether pages are shown only for the apps the user may open: always on here. */
    public static boolean isVerifyPermission() {
        return true;
    }

    /** The user who created the cloud, or null. */
    public static Long getUserByCloudId(String cloudId) {
        return DB.query(DBRoute.meta, "SELECT fcreatorid FROM t_meta_bizcloud WHERE fid = ?", new Object[]{cloudId},
                rs -> rs.next() && rs.getObject(1) != null ? rs.getLong(1) : null);
    }

    /** The apps of a cloud as {id, number}. */
    public static JSONArray getAppsInCloud(String cloudId) {
        return DB.query(DBRoute.meta, "SELECT fid, fnumber FROM t_meta_bizapp WHERE fbizcloudid = ?", new Object[]{cloudId}, rs -> {
            JSONArray apps = new JSONArray();
            while (rs.next()) {
                JSONObject app = new JSONObject();
                app.put("id", rs.getString(1));
                app.put("number", rs.getString(2));
                apps.add(app);
            }
            return apps;
        });
    }

    /**
     * Deletes a page: its form and entity design rows with their names, its place in the
     * function group and the user's shortcut to it. Answers {success, message}.
     */
    public static Map<String, Object> deletePage(String formId, String unitId, boolean isCollection, String appId,
            String appDevType, String pageType, String entityName) {
        try (TXHandle tx = TX.required("deletePage")) {
            for (String table : new String[]{"t_meta_formdesign", "t_meta_formdesign_l", "t_meta_entitydesign", "t_meta_entitydesign_l"}) {
                DB.update(DBRoute.meta, "DELETE FROM " + table + " WHERE fid = ?", new Object[]{formId});
            }
            DB.update(DBRoute.meta, "DELETE FROM t_meta_bizunitrelform WHERE fformid = ?", new Object[]{formId});
            if (isCollection) {
                DB.update(DBRoute.meta, "DELETE FROM t_devportal_shortcut WHERE fbizpageid = ?", new Object[]{formId});
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        return result;
    }

    /**
     * The database routes (shards) the database stand-in serves, as {number, name}: the setting
     * db.routes, "key:name" pairs separated by commas.
     */
    public static JSONArray getDbInstanceList() {
        JSONArray list = new JSONArray();
        for (String route : StandInSettings.get("db.routes", "sys:System,sys.meta:Metadata,secd:Secondary,log:Log,wfs:Workflow").split(",")) {
            String[] parts = route.split(":", 2);
            JSONObject item = new JSONObject();
            item.put("number", parts[0].trim());
            item.put("name", parts.length > 1 ? parts[1].trim() : parts[0].trim());
            list.add(item);
        }
        return list;
    }
}
