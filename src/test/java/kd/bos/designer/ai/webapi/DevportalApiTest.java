/*
 * Tests the page search, metadata export, runtime entity type and operation, and ISV endpoints
 * under /ai-meta against a bill form that Fixtures creates for each test instance. Each call goes
 * through get, which prefixes the path and sends the query string to GatewayCall.get. text then
 * asserts status is true and returns the data field as a string, which the tests parse as a JSON
 * array or object when they need structure. Because JUnit builds a new instance for each test
 * method, formId and number belong to a fresh form under that instance's Fixtures tag.
 */
package kd.bos.designer.ai.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;

/** Page search, metadata export files, runtime entity metadata and a form's ISV, through the gateway. */
class DevportalApiTest {

    private final Fixtures fx = new Fixtures();
    /**
     * formId is read from the created form, but number is built as "demo_f" plus the tag, so it
     * must match the number the gateway assigns for the checks against it to pass.
     */
    private final String formId = fx.billForm("f" + fx.tag).getString("formId");
    private final String number = "demo_f" + fx.tag;

    private static JSONObject get(String path, String query) {
        return GatewayCall.get("/ai-meta/" + path, query);
    }

    /**
     * The whole answer is the assertion message, so a failed call shows its error code and
     * message; data comes back as a string even when it holds JSON.
     */
    private static String text(JSONObject answer) {
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getString("data");
    }

    private static JSONArray search(String keyword) {
        return JSON.parseArray(text(get("searchPageData", "keyword=" + keyword)));
    }

    @Test
    void searchFindsTheFormByPartOfItsNameOrNumber() {
        // The spaces around the tag check that the keyword is trimmed, and the tag alone is only
        // part of the form's name "f"+tag.
        JSONObject page = search(" " + fx.tag + " ").getJSONObject(0);
        assertEquals(formId, page.getString("bizpageid"));
        assertEquals("u1", page.getString("bizunitname"));
        assertEquals("BillFormModel", page.getString("modeltype"));
        assertEquals(1, page.getIntValue("isowner"));
        assertEquals(1, search(number).size());
    }

    @Test
    void searchMatchesIdsFromEightCharactersAndOnlyInAppsTheUserMayOpen() {
        assertEquals(1, search(formId).size());
        // Only this form's id is counted, because another page's id could begin with the same
        // seven characters; the full id above matches exactly once.
        assertEquals(0, search(formId.substring(0, 7)).stream().filter(p -> formId.equals(((JSONObject) p).getString("bizpageid"))).count());
        // With context.adminUsers set to "1" the same full-id search finds nothing; the finally
        // clears the property so later tests run with the default.
        System.setProperty("context.adminUsers", "1");
        try {
            assertEquals(0, search(formId).size());
        } finally {
            System.clearProperty("context.adminUsers");
        }
    }

    @Test
    void exportFilesAreTheFormsDymAndChineseDymx() {
        JSONObject out = JSON.parseObject(text(get("getMetadataExportFiles", "formNumber=" + number + "&appId=" + fx.appId)));
        // Expected path is datamodel/<one segment>/main/<app number>/metadata, where the app
        // number is "demo_a"+tag.
        assertTrue(out.getString("path").matches("datamodel/[^/]+/main/demo_a" + fx.tag + "/metadata"), out.getString("path"));
        JSONArray files = out.getJSONArray("files");
        assertEquals(number + ".dym", files.getJSONObject(0).getString("name"));
        assertEquals(number + ".zh_CN.dymx", files.getJSONObject(1).getString("name"));
        // The second file's content is Base64 of UTF-8 JSON whose name is the form name "f"+tag.
        String dymx = new String(Base64.getDecoder().decode(files.getJSONObject(1).getString("contentBase64")), StandardCharsets.UTF_8);
        assertEquals("f" + fx.tag, JSON.parseObject(dymx).getString("name"));
    }

    @Test
    void exportRefusesPathsAndUnknownForms() {
        // "a%2Fb" arrives as "a/b", so a slash and a ".." are both refused with 400, while a
        // well-formed but unknown number gives 404.
        assertEquals("400", get("getMetadataExportFiles", "formNumber=a%2Fb").getString("errorCode"));
        assertEquals("400", get("getMetadataExportFiles", "formNumber=a..b").getString("errorCode"));
        assertEquals("404", get("getMetadataExportFiles", "formNumber=nope" + fx.tag).getString("errorCode"));
    }

    @Test
    void entityTypeHasTheInheritedFieldsAndOperations() {
        JSONObject type = JSON.parseObject(text(get("getEntityType", "entityId=" + formId)));
        assertEquals(number, type.getString("number"));
        JSONArray fields = type.getJSONArray("entities").getJSONObject(0).getJSONArray("fields");
        assertEquals("billno", fields.getJSONObject(0).getString("key"));
        // Looking up by number with cache=false and appId must yield JSON equal to the lookup by
        // id, so both key kinds and both cache modes agree.
        assertEquals(type, JSON.parseObject(text(get("getEntityType", "entityId=" + number + "&cache=false&appId=" + fx.appId))));
    }

    @Test
    void entityOperationsOneOrAll() {
        assertEquals("submit", JSON.parseObject(text(get("getEntityOperate", "entityId=" + formId + "&operKey=submit"))).getString("key"));
        JSONArray all = JSON.parseArray(text(get("getEntityOperate", "entityId=" + formId + "&cache=false")));
        assertEquals("save", all.getJSONObject(0).getString("key"));
        // The default cached call must return the same list as the uncached one above, with save
        // first.
        assertEquals(all, JSON.parseArray(text(get("getEntityOperate", "entityId=" + formId))));
    }

    @Test
    void runtimeMetadataRefusesLongIdsAndFindsNoUnknownOperation() {
        // A 37-character id is refused with PARAM_ERROR by both runtime endpoints before any
        // lookup.
        String longId = "x".repeat(37);
        assertEquals("PARAM_ERROR", get("getEntityType", "entityId=" + longId).getString("errorCode"));
        assertEquals("PARAM_ERROR", get("getEntityOperate", "entityId=" + longId).getString("errorCode"));
        // An unknown operKey is not an error: the call succeeds and its data is null.
        assertNull(text(get("getEntityOperate", "entityId=" + formId + "&cache=false&operKey=nope")));
    }

    @Test
    void isvOfAFormIsTheDeveloperWhoMadeIt() {
        // An unknown form gives success with null data, while an empty formNumber is refused with
        // PARAM_ERROR.
        assertEquals("demo", text(get("getIsv", "formNumber=" + number)));
        assertNull(text(get("getIsv", "formNumber=nope" + fx.tag)));
        assertEquals("PARAM_ERROR", get("getIsv", "formNumber=").getString("errorCode"));
    }
}
