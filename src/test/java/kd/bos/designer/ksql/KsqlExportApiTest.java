/*
 * Tests the KSQL endpoints that list database routes, tables and columns and export rows as Base64
 * SQL scripts, either by table with fields, where and orderBy, or by form number and ids. post
 * sends each job to /ai-meta/ksql/<job>, and script unwraps the answer and decodes scriptBase64 as
 * UTF-8. Each exported row becomes a DELETE by FID followed by an INSERT. The refusal tests cover
 * each input check in turn, and the permission test sets system properties that must be cleared
 * afterwards.
 */
package kd.bos.designer.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;

class KsqlExportApiTest {

    private static JSONObject post(String job, String body) {
        return GatewayCall.post("/ai-meta/ksql/" + job, body);
    }

    private static String script(JSONObject answer) {
        return new String(Base64.getDecoder().decode(Fixtures.data(answer).getString("scriptBase64")), StandardCharsets.UTF_8);
    }

    @Test
    void listsRoutesTablesAndColumns() {
        JSONArray routes = post("listDbRoutes", "").getJSONArray("data");
        // The first route is "sys", shown as "System".
        assertEquals("sys", routes.getJSONObject(0).getString("routeKey"));
        assertEquals("System", routes.getJSONObject(0).getString("displayName"));
        // Table names come back in upper case, and columns are found when the table is given in
        // lower case.
        assertTrue(post("listTables", "{\"routeKey\":\"sys.meta\"}").getJSONArray("data").contains("T_META_BIZCLOUD"));
        JSONObject fid = post("listColumns", "{\"routeKey\":\"sys\",\"tableName\":\"t_meta_bizcloud\"}")
                .getJSONArray("data").getJSONObject(0);
        assertEquals("FID", fid.getString("columnName"));
        // FID is listed first, typed CHARACTER VARYING(36) and not nullable.
        assertEquals("CHARACTER VARYING(36)", fid.getString("dataType"));
        assertFalse(fid.getBooleanValue("nullable"));
    }

    @Test
    void exportsTheSelectedRowsOfATableInOrder() {
        Fixtures fx = new Fixtures();
        // Only the fixture app's groups are selected, ordered by fnumber descending, so u2 comes
        // before u1.
        String script = script(post("exportByTable", "{\"routeKey\":\"sys\",\"tableName\":\"t_meta_bizunit\",\"fields\":\"fid,fnumber\","
                + "\"where\":\"fbizappid = '" + fx.appId + "'\",\"orderBy\":\"fnumber desc\",\"headerDesc\":\"units\"}"));
        // headerDesc becomes a leading "--" comment line, and the column names are uppercased in
        // the INSERT.
        assertEquals("-- units\nDELETE FROM t_meta_bizunit WHERE FID = '" + fx.otherUnitId + "';\n"
                + "INSERT INTO t_meta_bizunit (FID, FNUMBER) VALUES ('" + fx.otherUnitId + "', 'u2');\n"
                + "DELETE FROM t_meta_bizunit WHERE FID = '" + fx.unitId + "';\n"
                + "INSERT INTO t_meta_bizunit (FID, FNUMBER) VALUES ('" + fx.unitId + "', 'u1');\n", script);
    }

    @Test
    void exportsTheRowsOfAFormByIds() {
        Fixtures fx = new Fixtures();
        String number = fx.billForm("so" + fx.tag).getString("number");
        // A table named tk_ plus the form number is created on the base route with two rows;
        // exportByObject then looks up the form's table by that name.
        DB.execute(DBRoute.base, "CREATE TABLE tk_" + number + " (fid BIGINT PRIMARY KEY, fbillno VARCHAR(50), fbillstatus CHAR(1),"
                + " forgid BIGINT, fcurrencyid BIGINT, fpriority VARCHAR(10), fregionid VARCHAR(36), ftotal DECIMAL(19,2))");
        DB.update(DBRoute.base, "INSERT INTO tk_" + number + " (fid, fbillno, fbillstatus) VALUES (1, 'SO-1', 'A'), (2, 'SO-2', 'B')", null);
        // Only id 2 is exported; its script ends with row 2, with NULL for every column left
        // unset, and its numeric FID written without quotes.
        JSONObject answer = post("exportByObject", "{\"formNumber\":\"" + number + "\",\"ids\":\"2\"}");
        assertEquals("[\"tk_" + number + "\"]", Fixtures.data(answer).getString("tables"));
        assertTrue(script(answer).endsWith("DELETE FROM tk_" + number + " WHERE FID = 2;\n"
                + "INSERT INTO tk_" + number + " (FID, FBILLNO, FBILLSTATUS, FORGID, FCURRENCYID, FPRIORITY, FREGIONID, FTOTAL)"
                + " VALUES (2, 'SO-2', 'B', NULL, NULL, NULL, NULL, NULL);\n"), script(answer));
        // An id with no row gives KSQL_NO_TABLE.
        assertEquals("KSQL_NO_TABLE", post("exportByObject", "{\"formNumber\":\"" + number + "\",\"ids\":\"3\"}").getString("errorCode"));
    }

    @Test
    void refusesUnsafeOrUnknownInput() {
        // The body prefix is left open so each case can append its own where or orderBy and the
        // closing brace.
        String table = "{\"routeKey\":\"sys\",\"tableName\":\"t_meta_bizapp\",\"fields\":\"fid\"";
        assertEquals("KSQL_TABLE_INVALID", post("exportByTable", "{\"routeKey\":\"sys\",\"tableName\":\"t;x\",\"fields\":\"fid\"}").getString("errorCode"));
        assertEquals("KSQL_WHERE_INVALID", post("exportByTable", table + ",\"where\":\"1=1 union x\"}").getString("errorCode"));
        // A condition nested in three levels of parentheses is refused as well as one containing
        // union.
        assertEquals("KSQL_WHERE_INVALID", post("exportByTable", table + ",\"where\":\"(((fid = 1)))\"}").getString("errorCode"));
        assertEquals("KSQL_ORDER_INVALID", post("exportByTable", table + ",\"orderBy\":\"fid desc nulls\"}").getString("errorCode"));
        // A field list with an expression and an alias is refused with KSQL_FIELDS_INVALID.
        assertEquals("KSQL_FIELDS_INVALID", post("exportByTable", table.replace("fid", "fid+fnumber as pk") + "}").getString("errorCode"));
        assertEquals("DBROUTE_INVALID", post("exportByTable", table.replace("sys", "nope") + "}").getString("errorCode"));
        assertEquals("DBROUTE_INVALID", post("listTables", "{\"routeKey\":\"nope\"}").getString("errorCode"));
        assertEquals("KSQL_IDS_INVALID", post("exportByObject", "{\"formNumber\":\"x\",\"ids\":\"1;2\"}").getString("errorCode"));
        assertEquals("KSQL_FORM_NOT_FOUND", post("exportByObject", "{\"formNumber\":\"demo_none\",\"ids\":\"1\"}").getString("errorCode"));
        // A missing table is reported by message, naming the table.
        assertEquals("table t_none does not exist", post("exportByTable", table.replace("t_meta_bizapp", "t_none") + "}").getString("message"));
    }

    @Test
    void letsOnlyAnAdminInOutsideProduction() {
        try {
            // With context.adminUsers set to "42", the current user is refused with
            // KSQL_PERMISSION_DENIED.
            System.setProperty("context.adminUsers", "42");
            assertEquals("KSQL_PERMISSION_DENIED", post("listDbRoutes", "").getString("errorCode"));
            System.setProperty("env.type", "production");
            // With env.type also set to production, the answer becomes KSQL_PROD_DENIED, so the
            // production check is reported ahead of the admin check.
            assertEquals("KSQL_PROD_DENIED", post("listDbRoutes", "").getString("errorCode"));
        } finally {
            // Both properties are cleared even if an assertion fails, so later tests see the
            // defaults.
            System.clearProperty("context.adminUsers");
            System.clearProperty("env.type");
        }
    }
}
