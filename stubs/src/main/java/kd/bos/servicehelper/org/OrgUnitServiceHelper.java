/*
 * Stand-in for the host platform's organisation service: the organisation functions (business
 * views, table t_org_bizfunc) and the view schemes of each function (t_org_viewscheme).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** One map per organisation function: its number to its name, in sequence. */
    public static List<Map<String, String>> getOrgBizSelectorList() {
        return DB.query(DBRoute.base, "SELECT fnumber, fname FROM t_org_bizfunc ORDER BY fseq, fnumber", new Object[0], rs -> {
            List<Map<String, String>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, String> func = new LinkedHashMap<>();
                func.put(rs.getString(1), rs.getString(2));
                list.add(func);
            }
            return list;
        });
    }

    /** The view schemes (id, number, name) of the given functions (numbers, comma-separated). */
    public static List<Map<String, Object>> getViewSchemaByType(String orgFuncs) {
        List<String> funcs = orgFuncs == null ? List.of() : Arrays.asList(orgFuncs.replace(" ", "").split(","));
        List<Map<String, Object>> list = new ArrayList<>();
        if (funcs.isEmpty()) {
            return list;
        }
        String marks = String.join(",", java.util.Collections.nCopies(funcs.size(), "?"));
        return DB.query(DBRoute.base, "SELECT fid, fnumber, fname FROM t_org_viewscheme WHERE fbizfunc IN (" + marks + ") ORDER BY fnumber",
                funcs.toArray(), rs -> {
                    while (rs.next()) {
                        Map<String, Object> scheme = new HashMap<>();
                        scheme.put("id", rs.getString(1));
                        scheme.put("number", rs.getString(2));
                        scheme.put("name", rs.getString(3));
                        list.add(scheme);
                    }
                    return list;
                });
    }
}
