/*
 * Tests the form operation endpoints on a bill form that Fixtures builds from the bill template
 * for each test instance. The tests cover listing operation types and their parameter schemas, and
 * adding, reading, updating and deleting operations. They also check the validation that refuses
 * bad requests. Bodies are written with single quotes and a $F placeholder, and call turns them
 * into JSON with the form number before posting. error requires a failed status and returns the
 * message for substring checks. keys reads the stored operation keys, so tests can confirm that a
 * refused write changed nothing.
 */
package kd.bos.designer.property.operation;

import static kd.bos.designer.Fixtures.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;

/** The operations of a form made from the bill template, through the gateway. */
class MetaOperationApiTest {

    private final Fixtures fx = new Fixtures();
    /**
     * Field initializers run once per test instance, so each test gets its own new form, holding
     * only the template's save and submit operations.
     */
    private final String form = fx.billForm("op" + fx.tag).getString("number");

    private JSONObject call(String job, String body) {
        // Every single quote becomes a double quote, so no value in a body may contain a single
        // quote itself.
        return GatewayCall.post("/ai-meta/operation/" + job, body.replace("'", "\"").replace("$F", form));
    }

    private String error(String job, String body) {
        JSONObject answer = call(job, body);
        assertFalse(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getString("message");
    }

    /**
     * Pulls one string property from each element, keeping the answer's order.
     */
    private static List<String> ids(JSONArray items, String key) {
        return items.stream().map(o -> ((JSONObject) o).getString(key)).collect(Collectors.toList());
    }

    private List<String> keys() {
        return ids(data(call("listOperations", "{'formNumber':'$F'}")).getJSONArray("operations"), "operationKey");
    }

    private JSONObject get(String key) {
        return data(call("getOperation", "{'formNumber':'$F','operationKey':'" + key + "'}"));
    }

    private void addAudit() {
        // Fills every optional part of an operation (confirm message, log, permission item by
        // name, refresh fields, parameter, plugin and validation), so that reading it back can
        // check each part.
        data(call("addOperation", "{'formNumber':'$F','operationKey':'audit','operationName':'审核','operationType':'audit',"
                + "'confirmMsg':'确认？','logEnable':true,'permissionItemName':'审核','refreshFieldIds':['billstatus'],"
                + "'parameter':{'statusFieldId':'billstatus','value':'C','checkDataVersion':true},"
                + "'plugins':[{'ClassName':'demo.AuditOp'}],'validations':[{'Type':'RegexValidation','Message':'bad no'}]}"));
    }

    @Test
    void typesAreThoseOfTheFormsModelInOrder() {
        JSONArray types = data(call("listOperationTypes", "{'formNumber':'$F'}")).getJSONArray("operationTypes");
        List<String> ids = ids(types, "id");
        // The form's model offers save, audit, push and others but not enable or exportexcel.
        // Asking by modelType BaseFormModel shows that enable belongs to that model.
        assertTrue(ids.containsAll(List.of("save", "audit", "push", "newentry", "openform")), ids.toString());
        assertFalse(ids.contains("enable") || ids.contains("exportexcel"), ids.toString());
        List<Long> seqs = types.stream().map(o -> ((JSONObject) o).getLong("seq")).collect(Collectors.toList());
        // The types arrive in ascending seq order.
        assertEquals(seqs.stream().sorted().collect(Collectors.toList()), seqs);
        assertTrue(ids(data(call("listOperationTypes", "{'modelType':'BaseFormModel'}")).getJSONArray("operationTypes"), "id").contains("enable"));
    }

    @Test
    void schemaGivesTheTypesParameterFieldsAndTheCommonOnes() {
        JSONObject schema = data(call("getOperationTypeSchema", "{'formNumber':'$F','operationType':'audit'}"));
        assertTrue(schema.getBooleanValue("entityOperation"));
        // The audit parameter fields come in this fixed order, while commonProperties lists the
        // fields not tied to the type, such as permissionItemName.
        assertEquals(List.of("statusFieldId", "value", "commentFieldId", "checkDataVersion"),
                ids(schema.getJSONObject("parameterSchema").getJSONArray("fields"), "key"));
        assertTrue(ids(schema.getJSONObject("commonProperties").getJSONArray("fields"), "key").contains("permissionItemName"));
        // A type outside the form's model is refused, and the message names it.
        assertTrue(error("getOperationTypeSchema", "{'formNumber':'$F','operationType':'enable'}").contains("enable"));
    }

    @Test
    void addedOperationIsReadBackWhole() {
        addAudit();
        // The operation was added with key audit, so reading it by AUDIT shows that keys match
        // regardless of case.
        JSONObject op = get("AUDIT");
        assertEquals("审核", op.getString("operationName"));
        assertEquals("确认？", op.getString("confirmMsg"));
        // The permissionItemName sent at add is stored as the matching item's id.
        assertEquals("47162f66000000ac", op.getString("permissionItemId"));
        assertEquals(List.of("billstatus"), op.getJSONArray("refreshFieldIds").toJavaList(String.class));
        JSONObject parameter = op.getJSONObject("parameter");
        // The parameter is read back in stored form: _Type_ names an AuditParameter class, and the
        // properties are capitalised (Value, CheckDataVersion) instead of the lower-case keys
        // sent.
        assertTrue(parameter.getString("_Type_").endsWith("AuditParameter") && parameter.getBooleanValue("CheckDataVersion"));
        assertEquals("C", parameter.getString("Value"));
        assertEquals("demo.AuditOp", op.getJSONArray("plugins").getJSONObject(0).getString("ClassName"));
        assertEquals("bad no", op.getJSONArray("validations").getJSONObject(0).getString("Message"));
    }

    @Test
    void listShowsTheTemplatesOperationsAndTheAddedOnes() {
        // A new form holds only save and submit, so the added audit is the third entry, at index
        // 2.
        assertEquals(List.of("save", "submit"), keys());
        addAudit();
        JSONObject audit = data(call("listOperations", "{'formNumber':'$F'}")).getJSONArray("operations").getJSONObject(2);
        assertEquals("audit", audit.getString("operationKey"));
        // The list gives counts of plugins and validations, not the entries themselves.
        assertEquals(1, audit.getIntValue("pluginCount"));
        assertEquals(1, audit.getIntValue("validationCount"));
    }

    @Test
    void updateChangesOnlyWhatIsGiven() {
        addAudit();
        // An empty permissionItemId clears the item, and top-level fields not sent, such as
        // confirmMsg, stay as they were.
        data(call("updateOperation", "{'formNumber':'$F','operationKey':'audit','operationName':'审核单据',"
                + "'parameter':{'commentFieldId':'remark'},'permissionItemId':''}"));
        JSONObject op = get("audit");
        assertEquals("审核单据", op.getString("operationName"));
        assertEquals("确认？", op.getString("confirmMsg"));
        assertEquals("", op.getString("permissionItemId"));
        assertEquals("remark", op.getJSONObject("parameter").getString("CommentFieldId"));
        // The add set CheckDataVersion to true, but a parameter sent with only commentFieldId
        // leaves it false, so the parameter is replaced whole rather than merged.
        assertFalse(op.getJSONObject("parameter").getBooleanValue("CheckDataVersion"));
    }

    @Test
    void deletedOperationIsGoneFromTheStoredFormUnlessAControlUsesIt() {
        addAudit();
        // Pointing the bar_submit control's OperationKey at audit makes audit referenced, so
        // deleting it is refused with a message naming the control. Setting the key back to submit
        // frees audit.
        data(GatewayCall.post("/ai-meta/property/setComplexProperty", "{\"formNumber\":\"" + form
                + "\",\"elementKey\":\"bar_submit\",\"propertyName\":\"OperationKey\",\"value\":\"audit\"}"));
        JSONObject referenced = call("deleteOperation", "{'formNumber':'$F','operationKey':'audit'}");
        assertEquals("OPERATION_REFERENCED", referenced.getString("errorCode"));
        assertTrue(referenced.getString("message").contains("bar_submit"), referenced.getString("message"));
        data(GatewayCall.post("/ai-meta/property/setComplexProperty", "{\"formNumber\":\"" + form
                + "\",\"elementKey\":\"bar_submit\",\"propertyName\":\"OperationKey\",\"value\":\"submit\"}"));
        data(call("deleteOperation", "{'formNumber':'$F','operationKey':'audit'}"));
        assertEquals(List.of("save", "submit"), keys());
        // A second delete of the same key fails because the operation is no longer found.
        assertTrue(error("deleteOperation", "{'formNumber':'$F','operationKey':'audit'}").contains("未找到操作"));
    }

    @Test
    void addRefusesDuplicateKeysUnfitTypesAndBadPartsAndSavesNothing() {
        // The %s slots take the key, the type and an extra fragment, which must start with a comma
        // when present.
        String add = "{'formNumber':'$F','operationKey':'%s','operationName':'x','operationType':'%s'%s}";
        // SAVE collides with the template's save regardless of case.
        assertTrue(error("addOperation", String.format(add, "SAVE", "save", "")).contains("已存在"));
        assertTrue(error("addOperation", String.format(add, "x1", "frobnicate", "")).contains("frobnicate"));
        assertTrue(error("addOperation", String.format(add, "x1", "enable", "")).contains("enable"));
        // A push parameter without ruleId is refused, and the message names the missing field.
        assertTrue(error("addOperation", String.format(add, "x1", "push", ",'parameter':{'targetBill':'b'}")).contains("ruleId"));
        assertTrue(error("addOperation", String.format(add, "x1", "audit", ",'permissionItemName':'approve'")).contains("approve"));
        // A validation with an unknown Type is reported by its array index.
        assertTrue(error("addOperation", String.format(add, "x1", "audit", ",'validations':[{'Type':'NoSuch'}]")).contains("validations[0]"));
        // After all six refusals the form still has only save and submit, so a failed add saves
        // nothing.
        assertEquals(List.of("save", "submit"), keys());
    }

    @Test
    void writesNeedAnEditableFormAKnownOperationAndAChange() {
        // Writing to the shared template bos_billtpl is refused with a message that it does not
        // belong to the current developer.
        assertTrue(error("addOperation", "{'formNumber':'bos_billtpl','operationKey':'x','operationName':'x','operationType':'save'}")
                .contains("不属于当前开发商"));
        // An update naming nothing beyond the key has nothing to change and is refused.
        assertTrue(error("updateOperation", "{'formNumber':'$F','operationKey':'save'}").contains("至少需要"));
        assertTrue(error("updateOperation", "{'formNumber':'$F','operationKey':'nope','operationName':'n'}").contains("nope"));
        assertTrue(error("getOperation", "{'formNumber':'$F','operationKey':'nope'}").contains("nope"));
        assertTrue(error("listOperations", "{'formNumber':'nosuch_form'}").contains("nosuch_form"));
    }

    @Test
    void saveAndSubmitIsKeptOnlyForSubmit() {
        // saveAndSubmit is dropped for a save operation, but it is kept once the type becomes
        // submit.
        data(call("addOperation", "{'formNumber':'$F','operationKey':'s2','operationName':'s','operationType':'save','saveAndSubmit':true}"));
        assertFalse(get("s2").getBooleanValue("saveAndSubmit"));
        data(call("updateOperation", "{'formNumber':'$F','operationKey':'s2','operationType':'submit','saveAndSubmit':true}"));
        assertTrue(get("s2").getBooleanValue("saveAndSubmit"));
    }

    @Test
    void focusValueTheSchemaNamesIsKept() {
        JSONArray fields = data(call("getOperationTypeSchema", "{'formNumber':'$F','operationType':'deleteentry'}"))
                .getJSONObject("parameterSchema").getJSONArray("fields");
        // The description of the deleteentry schema's second field lists its allowed values in
        // single quotes. The first quoted word is taken as the AfterDelRowFocus value, so the test
        // follows whatever the schema names.
        Matcher quoted = Pattern.compile("'(\\w+)'").matcher(fields.getJSONObject(1).getString("description"));
        assertTrue(quoted.find());
        data(call("addOperation", "{'formNumber':'$F','operationKey':'delrow','operationName':'d','operationType':'deleteentry',"
                + "'parameter':{'afterDelRowFocus':'" + quoted.group(1) + "'}}"));
        assertEquals(quoted.group(1), get("delrow").getJSONObject("parameter").getString("AfterDelRowFocus"));
    }
}
