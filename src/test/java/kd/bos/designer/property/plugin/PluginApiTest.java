/*
 * Tests the plugin endpoints on a bill form that Fixtures creates for each test instance. It
 * covers creating scripts and finding the scripts available for a target type. It also covers
 * registering, updating and deleting Java and script plugins on form layouts, operations and a
 * base data controller. editable flattens the queryEditable answer into one string per plugin, so
 * each test compares a form's whole plugin list in one assertion, which also shows that nothing
 * else changed. Reads use GET with a query string, and writes use POST with JSON.
 */
package kd.bos.designer.property.plugin;

import static kd.bos.designer.Fixtures.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;

/** Scripts and plugins on a bill form of one's own, through the gateway. */
class PluginApiTest {

    private final Fixtures fx = new Fixtures();
    private final String form = fx.billForm("p" + fx.tag).getString("number");

    private static JSONObject post(String job, String body) {
        return GatewayCall.post("/ai-meta/plugin/" + job, body);
    }

    private JSONObject script(String number, String targetType) {
        // The script goes into the fixture app and is attached to the test form, and targetType is
        // sent as given so tests can vary it.
        return post("createScript", "{\"bizAppId\":\"" + fx.appId + "\",\"formNumber\":\"" + form + "\",\"scriptNumber\":\"" + number
                + "\",\"scriptName\":\"s\",\"targetType\":\"" + targetType + "\"}");
    }

    private JSONArray available(String targetType) {
        return GatewayCall.get("/ai-meta/plugin/queryAvailableScripts", "formNumber=" + form + "&targetType=" + targetType).getJSONArray("data");
    }

    private JSONObject register(String fields) {
        // fields must be the remaining JSON pairs without a leading comma, since the form number
        // pair and its comma are already in place.
        return post("register", "{\"formNumber\":\"" + form + "\"," + fields + "}");
    }

    /** Each editable plugin of the form as "location[/operationKey] className type enabled". */
    private static List<String> editable(String formNumber) {
        return GatewayCall.get("/ai-meta/plugin/queryEditable", "formNumber=" + formNumber).getJSONArray("data").stream()
                .map(JSONObject.class::cast).map(p -> p.getString("location") + (p.containsKey("operationKey") ? "/" + p.getString("operationKey") : "")
                        + " " + p.getString("className") + " " + p.getString("pluginType") + " " + p.getBooleanValue("enabled"))
                .collect(Collectors.toList());
    }

    @Test
    void createdScriptIsAvailableForItsTargetTypeOnly() {
        JSONObject created = data(script("bill_ks", "BILL_FORM"));
        // The class name is a path built from the fixture tag that ends in the script number plus
        // .ts.
        assertEquals("@cosmic/demo_c" + fx.tag + "/demo_a" + fx.tag + "/bill_ks.ts", created.getString("className"));
        // Lower-case bill_form still finds the script, while OPERATION finds none, so a script is
        // offered only for its own target type.
        JSONObject found = available("bill_form").getJSONObject(0);
        assertEquals(created.getString("fpk"), found.getString("fpk"));
        assertEquals(created.getString("className"), found.getString("className"));
        assertTrue(available("OPERATION").isEmpty());
    }

    @Test
    void pluginsRegisteredOnFormLayoutsAndOperationAreListed() {
        JSONObject ks = data(script("bill_ks", "BILL_FORM"));
        // Registering a script plugin needs the fpk returned by createScript, and registeredCount
        // reports one new entry.
        assertEquals(1, data(register("\"className\":\"" + ks.getString("className") + "\",\"targetType\":\"BILL_FORM\","
                + "\"pluginType\":\"KINGSCRIPT\",\"fpk\":\"" + ks.getString("fpk") + "\"")).getIntValue("registeredCount"));
        // The operationKey SAVE is listed back as save, and enabled false is kept.
        data(register("\"className\":\"kd.t.SaveOp\",\"targetType\":\"OPERATION\",\"operationKey\":\"SAVE\",\"enabled\":false"));
        for (String layout : new String[]{"LIST_FORM", "MOBILE_BILL_FORM", "MOBILE_LIST_FORM"}) {
            data(register("\"className\":\"kd.t.P\",\"targetType\":\"" + layout + "\""));
        }
        // Form layouts come before the operation plugin here, not in registration order, and
        // plugins registered without pluginType are listed as JAVA and enabled.
        assertEquals(List.of("BILL_FORM " + ks.getString("className") + " KINGSCRIPT true", "LIST_FORM kd.t.P JAVA true",
                "MOBILE_BILL_FORM kd.t.P JAVA true", "MOBILE_LIST_FORM kd.t.P JAVA true", "OPERATION/save kd.t.SaveOp JAVA false"), editable(form));
    }

    @Test
    void updateAndDeleteTouchOnlyTheNamedPlugin() {
        data(register("\"className\":\"kd.t.A\",\"targetType\":\"BILL_FORM\""));
        data(register("\"className\":\"kd.t.B\",\"targetType\":\"BILL_FORM\""));
        data(register("\"className\":\"kd.t.A\",\"targetType\":\"OPERATION\",\"operationKey\":\"submit\""));
        // kd.t.A sits on both BILL_FORM and the submit operation. targetType and operationKey
        // choose which entry is updated or deleted, leaving the other entry and kd.t.B alone.
        data(post("update", "{\"formNumber\":\"" + form + "\",\"className\":\"kd.t.A\",\"targetType\":\"OPERATION\","
                + "\"operationKey\":\"submit\",\"enabled\":false}"));
        data(post("delete", "{\"formNumber\":\"" + form + "\",\"className\":\"kd.t.A\",\"targetType\":\"BILL_FORM\"}"));
        assertEquals(List.of("BILL_FORM kd.t.B JAVA true", "OPERATION/submit kd.t.A JAVA false"), editable(form));
    }

    @Test
    void registrationSkipsDuplicatesAndRefusesWrongTargets() {
        data(register("\"className\":\"a.ts\",\"targetType\":\"BILL_FORM\",\"pluginType\":\"KINGSCRIPT\",\"fpk\":\"f1\""));
        // Registering the same className on the same target again is skipped. So is a different
        // className whose fpk is already registered.
        assertEquals(1, data(register("\"className\":\"a.ts\",\"targetType\":\"BILL_FORM\"")).getIntValue("skippedCount"));
        assertEquals(1, data(register("\"className\":\"b.ts\",\"targetType\":\"BILL_FORM\",\"pluginType\":\"KINGSCRIPT\",\"fpk\":\"f1\""))
                .getIntValue("skippedCount"));
        // Each is refused: a KINGSCRIPT without fpk, an OPERATION target without operationKey, an
        // OPERATION target keyed to audit, and a base data controller on a bill form.
        for (String wrong : new String[]{"\"className\":\"c.ts\",\"targetType\":\"BILL_FORM\",\"pluginType\":\"KINGSCRIPT\"",
                "\"className\":\"kd.t.X\",\"targetType\":\"OPERATION\"", "\"className\":\"kd.t.X\",\"targetType\":\"OPERATION\",\"operationKey\":\"audit\"",
                "\"className\":\"kd.t.X\",\"targetType\":\"BASEDATA_CONTROLLER\""}) {
            assertEquals("REGISTER_FAIL", register(wrong).getString("errorCode"), wrong);
        }
        // Registering on the shared bos_billtpl template is refused too.
        assertEquals("REGISTER_FAIL", post("register", "{\"formNumber\":\"bos_billtpl\",\"className\":\"kd.t.X\",\"targetType\":\"BILL_FORM\"}")
                .getString("errorCode"));
        // After all these attempts, only the first script plugin is stored.
        assertEquals(List.of("BILL_FORM a.ts KINGSCRIPT true"), editable(form));
    }

    @Test
    void baseDataControllersLiveOnTheBaseDataEntity() {
        // The base data form is made by inheriting from a fixed parent form id, inside the
        // fixture's app and unit.
        String base = data(GatewayCall.post("/ai-meta/form/action/inherit", "{\"parentFormId\":\"0A1F79D7BASE01\",\"bizAppId\":\""
                + fx.appId + "\",\"bizUnitId\":\"" + fx.unitId + "\",\"number\":\"b" + fx.tag + "\",\"name\":\"b\"}")).getString("number");
        // One body serves register, update and delete. It is left without its closing brace so
        // that update can append enabled false.
        String body = "{\"formNumber\":\"" + base + "\",\"className\":\"kd.t.Ctl\",\"targetType\":\"BASEDATA_CONTROLLER\"";
        data(post("register", body + "}"));
        data(post("update", body + ",\"enabled\":false}"));
        assertEquals(List.of("BASEDATA_CONTROLLER kd.t.Ctl JAVA false"), editable(base));
        data(post("delete", body + "}"));
        assertTrue(editable(base).isEmpty());
    }

    @Test
    void mistakesAnswerTheirCodes() {
        data(script("bill_ks", "BILL_FORM"));
        // Script numbers clash regardless of case, and a number containing a hyphen cannot be
        // created.
        assertEquals("SCRIPT_EXISTS", script("BILL_KS", "BILL_FORM").getString("errorCode"));
        assertEquals("SCRIPT_CREATE_FAIL", script("my-plugin", "BILL_FORM").getString("errorCode"));
        assertEquals("INVALID_TARGET_TYPE", GatewayCall.get("/ai-meta/plugin/queryAvailableScripts", "formNumber=" + form + "&targetType=x")
                .getString("errorCode"));
        // Updating or deleting a plugin that was never registered fails, each with its own code.
        assertEquals("UPDATE_FAIL", post("update", "{\"formNumber\":\"" + form + "\",\"className\":\"kd.t.A\",\"targetType\":\"BILL_FORM\"}")
                .getString("errorCode"));
        assertEquals("DELETE_FAIL", post("delete", "{\"formNumber\":\"" + form + "\",\"className\":\"kd.t.A\",\"targetType\":\"BILL_FORM\"}")
                .getString("errorCode"));
        // An unknown form gives an empty list rather than an error.
        assertTrue(editable("nope" + fx.tag).isEmpty());
    }
}
