/*
 * Tests the rule endpoints: adding form rules and business rules one at a time or in batches,
 * updating, deleting and listing them, resolving mount points, and filtering the function list.
 * One Fixtures app is shared by the whole class through @BeforeAll, and form() makes a new bill
 * form on each call, so every test works on a form of its own. One test also reads the saved
 * metadata through MetadataDao and reflection, to see where each kind of rule is stored and how
 * its actions were kept.
 */
package kd.bos.designer.property.rule;

import static kd.bos.designer.Fixtures.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.rule.BizRule;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.rule.FieldId;
import kd.bos.metadata.form.rule.FormRuleAction;
import kd.bos.metadata.form.rule.LockFieldAction;
import kd.bos.metadata.form.rule.UnlockFieldAction;

/** Form and business rules and the function list, through the gateway, on bill forms of their own. */
class MetaRuleApiTest {

    private static Fixtures fx;
    /**
     * A running count of forms made. With the prefix r and fx.tag it keeps form numbers distinct
     * within the class, e.g. r1 and then r2.
     */
    private static int forms;

    @BeforeAll
    static void app() {
        fx = new Fixtures();
    }

    /** A new bill form's number (its main entity's key too). */
    private static String form() {
        return fx.billForm("r" + (++forms) + fx.tag).getString("number");
    }

    private static JSONObject rule(String job, String body) {
        return GatewayCall.post("/ai-meta/rule/" + job, body);
    }

    private static String rule(String form, String type, String mount, String pre, String actions) {
        // Builds one rule body. actions is appended raw after preDescription, so it must be empty
        // or start with a comma.
        return "{\"formNumber\":\"" + form + "\",\"ruleType\":\"" + type + "\",\"mountPoint\":\"" + mount + "\",\"preDescription\":\""
                + pre + "\"" + actions + "}";
    }

    private static JSONArray list(String form, String type) {
        // A null type leaves out ruleType, so rules of both kinds are listed.
        return data(rule("listRules", "{\"formNumber\":\"" + form + "\"" + (type == null ? "" : ",\"ruleType\":\"" + type + "\"") + "}"))
                .getJSONArray("rules");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, Class<?> owner, String name) throws Exception {
        // getDeclaredField sees only the fields that owner itself declares, so owner must be the
        // declaring class, e.g. BizRule for falseActions. The cast to T is unchecked.
        java.lang.reflect.Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    @Test
    void formRuleKeepsItsActionsWithFieldKeysResolvedAndBizRuleGoesOnTheEntity() throws Exception {
        String form = form();
        // Both actions name the field by its key billno.
        String ruleId = data(rule("addRule", rule(form, "formRule", form, "已审核", ",\"trueActions\":[{\"ActionType\":\"LockFieldAction\","
                + "\"Fields\":[{\"Id\":\"billno\"}]}],\"falseActions\":[{\"ActionType\":\"UnlockFieldAction\",\"Fields\":[{\"Id\":\"billno\"}]}]")))
                .getString("ruleId");
        data(rule("addRule", rule(form, "bizRule", form, "编号为空", ",\"trueActions\":[{\"ActionType\":\"FormulaAction\",\"Expression\":\"billno = 1\"}]")));

        // Form and entity metadata are read separately because form rules sit on the form's root
        // and business rules on the entity's root entity.
        String formId = MetadataDao.getIdByNumber(form, MetaCategory.Form);
        FormMetadata meta = (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
        EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
        BizRule stored = meta.getRootAp().getRules().get(0);
        assertEquals(ruleId, stored.getId());
        List<Object> falseActions = field(stored, BizRule.class, "falseActions");
        assertInstanceOf(UnlockFieldAction.class, falseActions.get(0));
        List<Object> trueActions = field(stored, BizRule.class, "trueActions");
        assertInstanceOf(LockFieldAction.class, trueActions.get(0));
        List<FieldId> fields = field(falseActions.get(0), FormRuleAction.class, "fields");
        // The key billno sent in the action was stored as the entity field's id.
        assertEquals(entity.getFieldByKey("billno").getId(), fields.get(0).getId());
        assertEquals("编号为空", entity.getRootEntity().getRules().get(0).getPreDescription());
    }

    @Test
    void batchAddsBothKindsInOneSave() {
        String form = form();
        // Both kinds of rule go in one request, and both addedIds and the listing count two.
        JSONObject result = data(rule("addRulesBatch", "{\"formNumber\":\"" + form + "\",\"rules\":[" + rule(form, "formRule", form, "a", "")
                + "," + rule(form, "bizRule", form, "b", "") + "]}"));
        assertTrue(result.getBooleanValue("success"));
        assertEquals(2, result.getJSONArray("addedIds").size());
        assertEquals(2, list(form, null).size());
    }

    @Test
    void updateChangesOnlyTheGivenFields() {
        String form = form();
        // The preCondition set at add must survive an update that sends only description and
        // enabled.
        String id = data(rule("addRule", rule(form, "bizRule", form, "前置", ",\"preCondition\":\"billno = 1\""))).getString("ruleId");
        data(rule("updateRule", "{\"formNumber\":\"" + form + "\",\"ruleType\":\"bizRule\",\"ruleId\":\"" + id
                + "\",\"description\":\"新描述\",\"enabled\":false}"));
        JSONObject listed = list(form, "bizRule").getJSONObject(0);
        assertEquals("新描述", listed.getString("description"));
        assertFalse(listed.getBooleanValue("enabled"));
        assertEquals("billno = 1", listed.getString("preCondition"));
    }

    @Test
    void deleteRemovesTheRuleOnce() {
        String form = form();
        String id = data(rule("addRule", rule(form, "formRule", form, "x", ""))).getString("ruleId");
        String body = "{\"formNumber\":\"" + form + "\",\"ruleType\":\"formRule\",\"ruleId\":\"" + id + "\"}";
        data(rule("deleteRule", body));
        assertTrue(list(form, null).isEmpty());
        // Deleting the same rule again finds nothing and fails.
        assertEquals("DELETE_RULE_FAIL", rule("deleteRule", body).getString("errorCode"));
    }

    @Test
    void listFiltersByTypeAndRefusesAnUnknownType() {
        String form = form();
        data(rule("addRule", rule(form, "formRule", form, "f", "")));
        data(rule("addRule", rule(form, "bizRule", form, "b", "")));
        assertEquals("f", list(form, "formRule").getJSONObject(0).getString("preDescription"));
        assertEquals("b", list(form, "bizRule").getJSONObject(0).getString("preDescription"));
        // Rule types are matched by case: FormRule is refused although formRule is accepted.
        assertEquals("PARAM_INVALID", rule("listRules", "{\"formNumber\":\"" + form + "\",\"ruleType\":\"FormRule\"}").getString("errorCode"));
    }

    @Test
    void functionsAreFilteredByGroupAndKeyword() {
        JSONObject all = data(GatewayCall.post("/ai-meta/rule/listFunctions", "{}"));
        assertEquals("Common", all.getJSONArray("groups").getJSONObject(0).getString("groupId"));
        // groupId and keyword both narrow the answer; round within Math leaves one function.
        JSONObject math = data(GatewayCall.post("/ai-meta/rule/listFunctions", "{\"groupId\":\"Math\",\"keyword\":\"round\"}"));
        assertEquals(1, math.getIntValue("totalCount"));
        assertEquals("ROUND(num, scale)", math.getJSONArray("groups").getJSONObject(0).getJSONArray("functions").getJSONObject(0).getString("def"));
        // Lower-case math matches no group, so group ids are compared by case.
        assertTrue(data(GatewayCall.post("/ai-meta/rule/listFunctions", "{\"groupId\":\"math\"}")).getJSONArray("groups").isEmpty());
    }

    @Test
    void mountPointsResolveToSupportedPlacesOnly() {
        String form = form();
        String formId = MetadataDao.getIdByNumber(form, MetaCategory.Form);
        data(rule("addRule", rule(form, "formRule", form, "a", "")));
        // A rule can be placed by the form's itemId instead of mountPoint. It is listed second
        // with seq 2.
        data(rule("addRule", "{\"formNumber\":\"" + form + "\",\"ruleType\":\"formRule\",\"itemId\":\"" + formId + "\",\"preDescription\":\"b\"}"));
        JSONArray rules = list(form, "formRule");
        assertEquals(formId, rules.getJSONObject(1).getString("itemId"));
        assertEquals(2, rules.getJSONObject(1).getIntValue("seq"));
        // Mounting on the form's _tbmain element or on an unknown key is refused, and so is a
        // bizRule with no mount point. None of these is saved, so two rules remain.
        assertEquals("ADD_RULE_FAIL", rule("addRule", rule(form, "formRule", form + "_tbmain", "c", "")).getString("errorCode"));
        assertEquals("ADD_RULE_FAIL", rule("addRule", rule(form, "bizRule", "nosuch", "c", "")).getString("errorCode"));
        assertEquals("ADD_RULE_FAIL", rule("addRule", "{\"formNumber\":\"" + form + "\",\"ruleType\":\"bizRule\",\"preDescription\":\"c\"}")
                .getString("errorCode"));
        assertEquals(2, list(form, null).size());
    }

    @Test
    void wrongTypesActionsAndOthersFormsChangeNothing() {
        String form = form();
        String id = data(rule("addRule", rule(form, "formRule", form, "a", ""))).getString("ruleId");
        // An unknown ruleType is refused.
        assertEquals("ADD_RULE_FAIL", rule("addRule", rule(form, "rule", form, "b", "")).getString("errorCode"));
        // A FormulaAction without Expression in a form rule is refused.
        assertEquals("ADD_RULE_FAIL", rule("addRule", rule(form, "formRule", form, "b", ",\"trueActions\":[{\"ActionType\":\"FormulaAction\"}]"))
                .getString("errorCode"));
        // The id belongs to a form rule, so updating it as a bizRule fails.
        assertEquals("UPDATE_RULE_FAIL", rule("updateRule", "{\"formNumber\":\"" + form + "\",\"ruleType\":\"bizRule\",\"ruleId\":\"" + id
                + "\",\"enabled\":false}").getString("errorCode"));
        // Adding a rule to the shared template fails, and afterwards neither form has gained a
        // rule.
        assertEquals("ADD_RULE_FAIL", rule("addRule", rule("bos_billtpl", "formRule", "bos_billtpl", "b", "")).getString("errorCode"));
        assertEquals(1, list(form, null).size());
        assertTrue(list("bos_billtpl", null).isEmpty());
    }

    @Test
    void batchKeepsTheGoodRulesAndReportsTheBadOnes() {
        String form = form();
        // The batch holds a bad mount point, a good rule, and a rule without formNumber or
        // preDescription. errors[1] reports the third rule by its index rules[2], and the good
        // rule is still saved, so the batch keeps valid rules instead of discarding them all.
        JSONObject result = data(rule("addRulesBatch", "{\"formNumber\":\"" + form + "\",\"rules\":[" + rule(form, "bizRule", "nosuch", "a", "")
                + "," + rule(form, "bizRule", form, "b", "") + ",{\"ruleType\":\"bizRule\",\"mountPoint\":\"" + form + "\"}]}"));
        assertFalse(result.getBooleanValue("success"));
        assertEquals(1, result.getIntValue("successCount"));
        assertTrue(result.getJSONArray("errors").getString(1).startsWith("rules[2]"));
        assertEquals("b", list(form, null).getJSONObject(0).getString("preDescription"));
    }
}
