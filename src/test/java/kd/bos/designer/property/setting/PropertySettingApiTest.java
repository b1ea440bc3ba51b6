/*
 * Drives the gateway's property and base data endpoints against a bill form that Fixtures creates,
 * and checks the JSON of each answer. property() wraps a hand-built JSON fragment with the form
 * number, complex() and read() build on it, and list() asserts a successful status before taking
 * the data array. Most tests write a property and then read it back through getProperties, so
 * those reads rely on writes made earlier in the same method. Under JUnit's default per-method
 * lifecycle, each test gets its own instance and so its own form.
 */
package kd.bos.designer.property.setting;

import static kd.bos.designer.Fixtures.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;

/** Property settings and base data look-ups on a bill form inherited from the bill template, through the gateway. */
class PropertySettingApiTest {

    /**
     * Its tag is joined to the p, l and cl prefixes of every form and layout number this class
     * creates.
     */
    private final Fixtures fx = new Fixtures();
    /**
     * This is the number of the new bill form, taken from the answer; it is the form that
     * property() and read() address.
     */
    private final String form = fx.billForm("p" + fx.tag).getString("number");

    /**
     * body must be JSON members without braces or a leading comma, already escaped. For example,
     * job listElements with body "category":"field" posts {"formNumber": the form number,
     * "category":"field"} to /ai-meta/property/listElements.
     */
    private JSONObject property(String job, String body) {
        return GatewayCall.post("/ai-meta/property/" + job, "{\"formNumber\":\"" + form + "\"," + body + "}");
    }

    /**
     * value goes in as raw JSON, so a string must carry its own quotes while arrays and objects go
     * in as written. more adds members and must start with a comma, or be empty. An empty key
     * targets the form itself, whose property is then read back under the form number.
     */
    private JSONObject complex(String key, String name, String value, String more) {
        return property("setComplexProperty", "\"elementKey\":\"" + key + "\",\"propertyName\":\"" + name + "\",\"value\":" + value + more);
    }

    /** The list a successful answer carries. */
    private static JSONArray list(JSONObject answer) {
        // The whole answer serves as the failure message, so a refused call shows the server's
        // error.
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getJSONArray("data");
    }

    /**
     * names is a list of quoted names joined by commas, and scope is raw JSON too: a Java null
     * concatenates to the literal null, giving "scope":null, which the tests use for the default
     * scope.
     */
    private JSONObject read(String key, String names, String scope) {
        return data(property("getProperties", "\"elementKey\":\"" + key + "\",\"propertyNames\":[" + names + "],\"scope\":" + scope));
    }

    @Test
    void elementsAreListedAndSimplePropertiesReadAndSet() {
        // Only the priority field is checked: it must be listed as a ComboField whose parent key
        // is this form's number.
        JSONArray fields = list(property("listElements", "\"category\":\"field\""));
        assertTrue(fields.toJavaList(JSONObject.class).stream().anyMatch(e -> "priority".equals(e.getString("key"))
                && "ComboField".equals(e.getString("type")) && form.equals(e.getString("parentKey"))));
        // The schema for priority must offer Items with editor type btnedit.
        JSONArray schema = list(property("getPropertySchema", "\"elementKey\":\"priority\""));
        assertTrue(schema.toJavaList(JSONObject.class).stream().anyMatch(p -> "Items".equals(p.getString("name")) && "btnedit".equals(p.getString("editorType"))));
        data(property("setProperties", "\"elementKey\":\"priority\",\"properties\":{\"MustInput\":true,\"Name\":\"紧急程度\"}"));
        // Name is set capitalised but asked for as name. The answer keys the value by the
        // requested spelling, and the plain string comes back as a per-language object under
        // zh_CN.
        JSONObject values = read("priority", "\"MustInput\",\"name\"", null);
        assertTrue(values.getBooleanValue("MustInput"));
        assertEquals("紧急程度", values.getJSONObject("name").getString("zh_CN"));
    }

    @Test
    void complexPropertiesOfEachKindAreRoutedToTheirSettersAndKept() {
        // Each call writes a different kind of complex value: an item list, a base entity
        // reference, an operation list on the form, a formula and toolbar dropdown items. Every
        // one is read back below.
        data(complex("priority", "Items", "[{\"value\":\"H\",\"caption\":\"高\",\"seq\":1},{\"value\":\"L\",\"caption\":\"低\",\"seq\":2}]", ""));
        data(complex("currency", "BaseEntityId", "\"bd_customer\"", ""));
        data(complex("", "NetworkControl", "[{\"OperationKey\":\"Save\"}]", ""));
        data(complex("total", "Formula", "\" round(qty * price, 2) + 1 \"", ""));
        data(complex("bar_save", "DropdownItems", "[{\"Key\":\"save_copy\",\"Title\":\"保存并复制\"}]", ""));
        // With action add, this second write appends save_close to save_copy instead of replacing
        // it, which is why two dropdown items are expected.
        data(complex("bar_save", "DropdownItems", "[{\"Key\":\"save_close\"}]", ",\"action\":\"add\""));
        // Index 1 is the L item. Its caption was written in lower case and is read as Caption with
        // a zh_CN value.
        assertEquals("低", read("priority", "\"Items\"", null).getJSONArray("Items").getJSONObject(1).getJSONObject("Caption").getString("zh_CN"));
        // The base entity was given by number, bd_customer, and is kept as the id the server
        // resolves it to.
        assertEquals("0A1F79D7CUST01", read("currency", "\"BaseEntityId\"", null).getString("BaseEntityId"));
        // Written with an empty key and OperationKey Save, it reads back under the form's number
        // with the key in lower case.
        assertEquals("save", read(form, "\"NetworkControl\"", null).getJSONArray("NetworkControl").getJSONObject(0).getString("OperationKey"));
        // The spaces around the formula are trimmed before it is kept.
        assertEquals("round(qty * price, 2) + 1", read("total", "\"Formula\"", null).getString("Formula"));
        assertEquals(2, read("bar_save", "\"DropdownItems\"", null).getJSONArray("DropdownItems").size());
    }

    @Test
    void mobileScopeWritesLandInTheMobileLayoutOnly() {
        // The complex setter takes scope as a member passed through more, while setProperties
        // takes it inside the body. MobList is written in mixed case and read as moblist, so scope
        // names are matched without regard to case.
        data(complex("bar_save", "OperationKey", "\"submit\"", ",\"scope\":\"mobform\""));
        data(property("setProperties", "\"elementKey\":\"priority\",\"properties\":{\"Invisible\":true},\"scope\":\"MobList\""));
        assertEquals("submit", read("bar_save", "\"OperationKey\"", "\"mobform\"").getString("OperationKey"));
        // Reads with a null scope see neither mobile write: OperationKey stays null and Invisible
        // stays false.
        assertNull(read("bar_save", "\"OperationKey\"", null).getString("OperationKey"));
        assertTrue(read("priority", "\"Invisible\"", "\"moblist\"").getBooleanValue("Invisible"));
        assertFalse(read("priority", "\"Invisible\"", null).getBooleanValue("Invisible"));
    }

    @Test
    void mistakesAreRefusedAndNothingIsSaved() {
        // An unknown complex property name gets its own error code.
        assertEquals("PROPERTY_COMPLEX_TYPE_INVALID", complex("priority", "Colour", "\"red\"", "").getString("errorCode"));
        // Items given as a single object rather than an array is refused with a message naming
        // JSON.
        assertTrue(complex("priority", "Items", "{\"value\":\"H\"}", "").getString("message").contains("JSON"));
        assertEquals("表达式不能为空。", complex("total", "Formula", "\"\"", "").getString("message"));
        // An unclosed formula is refused, and the message speaks of an unexpected end.
        assertTrue(complex("total", "Formula", "\"qty * (price +\"", "").getString("message").contains("unexpected end"));
        // An unknown operation key is refused with META_SAVE_FAIL, the save error, not with a
        // property error.
        assertEquals("META_SAVE_FAIL", complex("", "NetworkControl", "[{\"OperationKey\":\"nope\"}]", "").getString("errorCode"));
        // This request holds one valid entry and two bad ones. The message must name both bad
        // properties, and the read below shows the valid Name x was not stored either, since
        // priority keeps its initial 优先级.
        JSONObject wrong = property("setProperties", "\"elementKey\":\"priority\",\"properties\":{\"MustInput\":\"maybe\",\"Name\":\"x\",\"Colour\":1}");
        assertTrue(wrong.getString("message").contains("MustInput") && wrong.getString("message").contains("Colour"));
        assertEquals("优先级", read("priority", "\"Name\"", null).getJSONObject("Name").getString("zh_CN"));
        assertEquals("PROPERTY_ELEMENT_NOT_FOUND", property("getPropertySchema", "\"elementKey\":\"nope\"").getString("errorCode"));
        // This call is posted directly, since property() would insert this test's real form
        // number.
        assertEquals("FORM_NOT_FOUND", GatewayCall.post("/ai-meta/property/listElements", "{\"formNumber\":\"nope\"}").getString("errorCode"));
        // The layout action takes a formId rather than a number, so the form's id is fetched
        // first.
        String formId = GatewayCall.post("/ai-meta/basedata/getEntityId", "{\"formNumber\":\"" + form + "\"}").getString("data");
        // Creates an Empty PC layout page, l plus tag, on that form; its number is taken from the
        // answer.
        String page = data(GatewayCall.post("/ai-meta/form/action/layout", "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId
                + "\",\"bizUnitId\":\"" + fx.unitId + "\",\"number\":\"l" + fx.tag + "\",\"name\":\"l\",\"deviceType\":\"PC\",\"pageType\":\"Empty\"}")).getString("number");
        // A mobform scope on a PC layout page is refused, and the message names the scope.
        assertTrue(GatewayCall.post("/ai-meta/property/setProperties", "{\"formNumber\":\"" + page + "\",\"elementKey\":\"billno\","
                + "\"properties\":{\"MustInput\":true},\"scope\":\"mobform\"}").getString("message").contains("mobform"));
    }

    @Test
    void baseDataTypesLayoutsOrgFunctionsSchemesAndAssistantGroupsAreOffered() {
        // Base entity types are searched by keyword; the first hit must be bd_customer.
        JSONObject types = GatewayCall.post("/ai-meta/basedata/listBaseEntityTypes", "{\"keyword\":\"客户\"}");
        assertEquals("bd_customer", list(types).getJSONObject(0).getString("number"));
        // An Inherit PC layout, cl plus tag, is created on a fixed form id, so that listRefLayouts
        // for the currency field has it to return first.
        data(GatewayCall.post("/ai-meta/form/action/layout", "{\"formId\":\"0A1F79D7CURR01\",\"bizAppId\":\"" + fx.appId + "\",\"bizUnitId\":\""
                + fx.unitId + "\",\"number\":\"cl" + fx.tag + "\",\"name\":\"l\",\"deviceType\":\"PC\",\"pageType\":\"Inherit\"}"));
        // This is an open JSON prefix: each use appends the element key, then the closing quote
        // and brace.
        String field = "{\"formNumber\":\"" + form + "\",\"elementKey\":\"";
        JSONArray layouts = list(GatewayCall.post("/ai-meta/basedata/listRefLayouts", field + "currency\"}"));
        assertEquals("cl" + fx.tag, layouts.getJSONObject(0).getString("number"));
        // The request is sent with an empty body; three organisation functions are expected.
        assertEquals(3, list(GatewayCall.post("/ai-meta/basedata/listOrgFuncs", "")).size());
        data(complex("org", "OrgFuncs", "\"02\"", ""));
        assertEquals(2, list(GatewayCall.post("/ai-meta/basedata/listOrgViewSchemes", field + "org\"}")).size());
        data(complex("org", "OrgViewScheme", "\"02b\"", ""));
        assertEquals(3, list(GatewayCall.post("/ai-meta/basedata/listAsstTypes", field + "region\"}")).size());
        // Setting the assistant type id is expected to fill AsstCloudNumber as well, which the
        // next read checks.
        data(complex("region", "AsstTypeId", "\"1002\"", ""));
        assertEquals("bos_platform", read("region", "\"AsstCloudNumber\"", null).getString("AsstCloudNumber"));
        assertEquals("0A1F79D7MATL01", GatewayCall.post("/ai-meta/basedata/getEntityId", "{\"formNumber\":\"bd_material\"}").getString("data"));
        // Only the status of the search is checked, not its hits.
        assertTrue(GatewayCall.post("/ai-meta/basedata/search", "{\"keyword\":\"物料\"}").getBooleanValue("status"));
        // A known parameter property lists bos_useroption first.
        assertEquals("bos_useroption", list(property("listParameterForms", "\"propertyName\":\"UserOption\"")).getJSONObject(0).getString("number"));
        // An unknown property name is not an error: list() still sees a true status and returns an
        // empty list.
        assertTrue(list(property("listParameterForms", "\"propertyName\":\"Nope\"")).isEmpty());
    }
}
