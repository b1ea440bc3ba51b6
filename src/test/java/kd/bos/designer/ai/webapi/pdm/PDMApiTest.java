/*
 * Tests the PDM endpoints that list an app's models, convert entity tables to tableAps, read a
 * model's current tables, and save and submit staged tables. convert posts entity metadata for a
 * main table with one DECIMAL(23,10) column and an entry table named with an "e" suffix. save
 * posts a tableAps array under the shared model pdm_demo_model. Tests that check what is current
 * save first and then submit, so getCurrentTableAps reflects the staged tables. Every test writes
 * to the same model, so table names such as t_cv, t_sv and t_sb are kept distinct.
 */
package kd.bos.designer.ai.webapi.pdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.GatewayCall;

class PDMApiTest {

    private static final String MODEL = "pdm_demo_model";

    /** The tableAps that convert makes of a main table with a DECIMAL(23,10) column and an entry table. */
    private static JSONObject convert(String table) {
        // The entity metadata is sent as a string inside the body, not as a nested object, so its
        // quotes are escaped once here and again by toJSONString.
        String entity = "{\"tables\":[{\"tableName\":\"" + table + "\",\"columns\":[{\"fieldName\":\"famount\",\"dbType\":3,"
                + "\"precision\":23,\"scale\":10}]},{\"tableName\":\"" + table + "e\",\"entityType\":\"entry\"}]}";
        JSONObject body = new JSONObject();
        body.put("entityMetaJson", entity);
        return GatewayCall.post("/ai-meta/pdm/convert", body.toJSONString());
    }

    private static JSONObject save(JSONArray tableAps) {
        JSONObject body = new JSONObject();
        body.put("modelId", MODEL);
        // tableApsJson is likewise a JSON string field holding the serialized array.
        body.put("tableApsJson", tableAps.toJSONString());
        return GatewayCall.post("/ai-meta/pdm/save", body.toJSONString());
    }

    @Test
    void listsTheModelsOfAnApp() {
        JSONObject data = GatewayCall.get("/ai-meta/pdm/modelCode", "appId=pdm_demo_app").getJSONObject("data");
        assertEquals(MODEL, data.getJSONArray("models").getJSONObject(0).getString("modelId"));
    }

    @Test
    void convertsEntityTablesToTables() {
        JSONArray tables = convert("t_cv").getJSONObject("data").getJSONArray("tableAps");
        // Column 1, not column 0, is the converted amount, so convert places a column ahead of it;
        // the check shows the name uppercased and precision 23 and scale 10 carried into length
        // and precision.
        JSONObject amount = tables.getJSONObject(0).getJSONArray("columns").getJSONObject(1);
        assertEquals("FAMOUNT DECIMAL 23 10", amount.getString("columnName") + " " + amount.getString("dbTypeName") + " "
                + amount.getIntValue("length") + " " + amount.getIntValue("precision"));
        // The entry table was given no columns, yet it gets FID, FENTRYID and FSEQ in that order.
        assertEquals("[\"FID\",\"FENTRYID\",\"FSEQ\"]", JSON.toJSONString(tables.getJSONObject(1).getJSONArray("columns")
                .stream().map(c -> ((JSONObject) c).getString("columnName")).toArray()));
    }

    @Test
    void readsTheCurrentTables() {
        // tableNames includes "x", which does not exist; tableCount 1 shows unknown names are
        // skipped rather than refused.
        JSONObject data = GatewayCall.get("/ai-meta/pdm/getCurrentTableAps", "modelId=" + MODEL + "&tableNames=x,t_demo_customer")
                .getJSONObject("data");
        assertEquals(1, data.getIntValue("tableCount"));
        assertEquals("FID", data.getJSONArray("tableAps").getJSONObject(0).getJSONObject("primaryKey").getJSONArray("columns").get(0));
    }

    @Test
    void savesTablesAndPreviewsTheirSql() {
        JSONArray tables = convert("t_sv").getJSONObject("data").getJSONArray("tableAps");
        // The entry table's primary key is removed, yet save still returns data and reports the
        // gap as an ERROR validation for t_sve instead of refusing the call.
        tables.getJSONObject(1).remove("primaryKey");
        JSONObject data = save(tables).getJSONObject("data");
        String sql = data.getJSONArray("sqlPreview").getJSONObject(0).getString("content");
        // The preview shows the DECIMAL column with DEFAULT 0 NOT NULL.
        assertTrue(sql.startsWith("CREATE TABLE t_sv (") && sql.contains("FAMOUNT DECIMAL(23,10) DEFAULT 0 NOT NULL"), sql);
        JSONObject check = data.getJSONArray("validations").getJSONObject(0);
        assertEquals("ERROR t_sve primaryKey", check.getString("level") + " " + check.getString("number") + " " + check.getString("type"));
    }

    @Test
    void savingSomeColumnsOfATableKeepsItsOthers() {
        // The converted t_demo_customer carries only FAMOUNT beyond its key; after save and submit
        // the table read back also keeps FNUMBER and FNAME, with FAMOUNT placed after FID. Reading
        // it as T_DEMO_CUSTOMER works only if table names match regardless of case.
        save(convert("t_demo_customer").getJSONObject("data").getJSONArray("tableAps"));
        GatewayCall.post("/ai-meta/pdm/submit", "{\"modelId\":\"" + MODEL + "\",\"mdlCode\":\"pdm_demo\",\"submitter\":\"alice\",\"description\":\"d\"}");
        JSONArray columns = GatewayCall.get("/ai-meta/pdm/getCurrentTableAps", "modelId=" + MODEL + "&tableNames=T_DEMO_CUSTOMER")
                .getJSONObject("data").getJSONArray("tableAps").getJSONObject(0).getJSONArray("columns");
        assertEquals("[\"FID\",\"FAMOUNT\",\"FNUMBER\",\"FNAME\"]", JSON.toJSONString(columns.stream()
                .map(c -> ((JSONObject) c).getString("columnName")).toArray()));
    }

    @Test
    void submitsTheStagedTables() {
        save(convert("t_sb").getJSONObject("data").getJSONArray("tableAps"));
        JSONObject data = GatewayCall.post("/ai-meta/pdm/submit",
                "{\"modelId\":\"" + MODEL + "\",\"mdlCode\":\"pdm_demo\",\"submitter\":\"alice\",\"description\":\"t_sb\"}").getJSONObject("data");
        // The file name is the mdlCode plus ".kpdm", and the content names the entry table.
        assertEquals("pdm_demo.kpdm", data.getString("kpdmFileName"));
        assertTrue(data.getString("kpdmContent").contains("\"tableName\":\"t_sbe\""));
        assertTrue(data.getJSONArray("scriptFiles").toJSONString().contains("CREATE TABLE t_sb ("));
        // Both tables count after submit, even though T_SB is asked for in upper case.
        assertEquals(2, GatewayCall.get("/ai-meta/pdm/getCurrentTableAps", "modelId=" + MODEL + "&tableNames=T_SB,t_sbe")
                .getJSONObject("data").getIntValue("tableCount"));
    }

    @Test
    void refusesBadInput() {
        // The four cases are an unknown app (404), a blank modelId, an empty tableAps array (400)
        // and a blank submitter; the blank-field answers are checked only for naming the field in
        // their message.
        assertEquals("404", GatewayCall.get("/ai-meta/pdm/modelCode", "appId=no_app").getString("errorCode"));
        JSONObject blankModel = GatewayCall.post("/ai-meta/pdm/save", "{\"modelId\":\" \",\"tableApsJson\":\"[{}]\"}");
        assertTrue(blankModel.getString("message").contains("modelId"), blankModel.getString("message"));
        assertEquals("400", save(new JSONArray()).getString("errorCode"));
        JSONObject blankSubmitter = GatewayCall.post("/ai-meta/pdm/submit",
                "{\"modelId\":\"" + MODEL + "\",\"submitter\":\"\",\"description\":\"d\"}");
        assertTrue(blankSubmitter.getString("message").contains("submitter"), blankSubmitter.getString("message"));
    }
}
