/*
 * Exercises the gateway's KSQL endpoints: translating a KSQL statement into one database's
 * dialect, listing the supported database types, and the error codes for bad input. Each test
 * posts JSON through GatewayCall and checks the status, data or errorCode of the answer. The last
 * check calls KsqlTransService directly instead of going through the gateway.
 */
package kd.bos.designer.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.GatewayCall;

class KsqlTransApiTest {

    @Test
    void translatesForTheTargetDatabase() {
        JSONObject r = GatewayCall.post("/ai-meta/ksql/translate",
                "{\"ksql\":\"select top 5 isnull(fname,'-') from t_a\",\"dbType\":\" PostgreSQL \"}");
        assertTrue(r.getBooleanValue("status"), r.toJSONString());
        assertEquals("PostgreSQL", r.getJSONObject("data").getString("dbType"));
        assertEquals("SELECT COALESCE(fname,'-') from t_a LIMIT 5", r.getJSONObject("data").getString("translatedSql"));
    }

    @Test
    void listsTheFourteenTypesWithOracleAsDefault() {
        JSONArray types = GatewayCall.post("/ai-meta/ksql/listDbTypes", "").getJSONArray("data");
        assertEquals(14, types.size());
        assertEquals("Oracle", types.getJSONObject(0).getString("dbType"));
        assertTrue(types.getJSONObject(0).getBooleanValue("default"));
        assertFalse(types.getJSONObject(1).getBooleanValue("default"));
    }

    @Test
    void refusesBadInput() {
        // Lower-case oracle is refused here although Oracle is accepted below, so type names are
        // matched by case.
        assertEquals("KSQL_DBTYPE_INVALID", GatewayCall.post("/ai-meta/ksql/translate",
                "{\"ksql\":\"select 1\",\"dbType\":\"oracle\"}").getString("errorCode"));
        assertEquals("KSQL_TRANSLATE_FAIL", GatewayCall.post("/ai-meta/ksql/translate",
                "{\"ksql\":\"select (1\",\"dbType\":\"Oracle\"}").getString("errorCode"));
        JSONObject blank = GatewayCall.post("/ai-meta/ksql/translate", "{\"ksql\":\" \",\"dbType\":\"Oracle\"}");
        assertEquals("PARAM_INVALID", blank.getString("errorCode"));
        assertTrue(blank.getString("message").startsWith("ksql"), blank.getString("message"));
        // An empty dbType passed to the service directly yields KSQL_PARAM_MISSING, not the
        // gateway's PARAM_INVALID.
        assertEquals("KSQL_PARAM_MISSING", new KsqlTransService().translate("select 1", "").getErrorCode());
    }
}
