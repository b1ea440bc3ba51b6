/*
 * Drives the app menu endpoints against the app that Fixtures provides, covering adding, reading,
 * updating, moving and deleting menus. It also covers the rules that guard the menu tree and the
 * forms that menus open. The helpers add and tree unwrap the answer's data through Fixtures.data,
 * which the tests also use to require success on other calls. JUnit builds a new test instance,
 * and with it a new Fixtures, for each test.
 */
package kd.bos.designer.property.app;

import static kd.bos.designer.Fixtures.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;

/** An app's menus through the gateway. */
class AppMenuApiTest {

    private final Fixtures fx = new Fixtures();

    /**
     * The fragment in body is appended after the bizAppId pair, so it must be empty or begin with
     * a comma.
     */
    private JSONObject menu(String job, String body) {
        return GatewayCall.post("/ai-meta/app/menu/" + job, "{\"bizAppId\":\"" + fx.appId + "\"" + body + "}");
    }

    private String add(String body) {
        return data(menu("add", body)).getString("menuId");
    }

    private JSONArray tree(String parent) {
        // With includeChildren false, each listed menu comes back with an empty children array.
        return data(menu("queryTree", ",\"parentMenuId\":\"" + parent + "\",\"includeChildren\":false")).getJSONArray("menus");
    }

    @Test
    void menuOpeningAFormIsReadUpdatedAndKeepsTheFormFromDeletion() {
        JSONObject form = fx.billForm("f" + fx.tag);
        String top = add(",\"name\":\"销售\"");
        String child = add(",\"name\":\"订单\",\"parentMenuId\":\"" + top + "\",\"formNumber\":\"" + form.getString("number") + "\"");
        // Without parentMenuId the tree starts at the top menus; the first top menu's first child
        // carries the formId resolved from the formNumber given at add.
        JSONObject node = data(menu("queryTree", "")).getJSONArray("menus").getJSONObject(0).getJSONArray("children").getJSONObject(0);
        assertEquals(form.getString("formId"), node.getString("formId"));
        data(menu("update", ",\"menuId\":\"" + child + "\",\"name\":\"销售订单\",\"openType\":\"Modal\""));
        JSONObject detail = data(menu("getMenu", ",\"menuId\":\"" + child + "\"")).getJSONObject("menu");
        assertEquals("销售订单|Modal|" + form.getString("number"), detail.getString("name") + "|" + detail.getString("openType") + "|" + detail.getString("formNumber"));
        String deleteForm = "{\"formId\":\"" + form.getString("formId") + "\",\"bizAppId\":\"" + fx.appId + "\"}";
        // While a menu opens the form, deleting the form is refused with FORM_IN_USE. Once the
        // menu is deleted, the same request succeeds.
        assertEquals("FORM_IN_USE", GatewayCall.post("/ai-meta/form/delete", deleteForm).getString("errorCode"));
        data(menu("delete", ",\"menuId\":\"" + child + "\""));
        data(GatewayCall.post("/ai-meta/form/delete", deleteForm));
    }

    @Test
    void movingTradesPlacesAmongSiblings() {
        String parent = add(",\"name\":\"p\"");
        String a = add(",\"name\":\"a\",\"seq\":1,\"parentMenuId\":\"" + parent + "\"");
        // All three siblings are sent with seq 1. Starting from a1 b2 c3, moving c up gives a1 c2
        // b3, and moving a down then gives c1 a2 b3.
        add(",\"name\":\"b\",\"seq\":1,\"parentMenuId\":\"" + parent + "\"");
        String c = add(",\"name\":\"c\",\"seq\":1,\"parentMenuId\":\"" + parent + "\"");
        data(menu("move", ",\"menuId\":\"" + c + "\",\"direction\":\"up\""));
        data(menu("move", ",\"menuId\":\"" + a + "\",\"direction\":\"down\""));
        assertEquals("c1a2b3", names(tree(parent)));
        // c is now first, so moving it up again fails, and the direction "left" is refused as a
        // parameter error.
        assertEquals("MOVE_MENU_FAIL", menu("move", ",\"menuId\":\"" + c + "\",\"direction\":\"up\"").getString("errorCode"));
        assertEquals("PARAM_INVALID", menu("move", ",\"menuId\":\"" + c + "\",\"direction\":\"left\"").getString("errorCode"));
    }

    @Test
    void treeRulesRefuseUnknownTargetsCyclesAndParentsWithChildren() {
        String top = add(",\"name\":\"t\"");
        String child = add(",\"name\":\"c\",\"menuType\":\"link\",\"linkUrl\":\"https://x\",\"parentMenuId\":\"" + top + "\"");
        add(",\"name\":\"g\",\"parentMenuId\":\"" + child + "\"");
        // Only c is listed under t, and because includeChildren is false its children array is
        // empty.
        assertEquals("c1", names(tree(top)));
        assertTrue(tree(top).getJSONObject(0).getJSONArray("children").isEmpty());
        assertEquals("MENU_NOT_FOUND", menu("add", ",\"name\":\"x\",\"parentMenuId\":\"nope\"").getString("errorCode"));
        assertEquals("PARAM_INVALID", menu("add", ",\"name\":\"x\",\"formNumber\":\"nope\"").getString("errorCode"));
        // A link menu sent without linkUrl is refused, while the one above with linkUrl was
        // accepted.
        assertEquals("PARAM_INVALID", menu("add", ",\"name\":\"x\",\"menuType\":\"link\"").getString("errorCode"));
        // Setting t's parent to its own child c would make a cycle, so the update is refused.
        assertEquals("PARAM_INVALID", menu("update", ",\"menuId\":\"" + top + "\",\"parentMenuId\":\"" + child + "\"").getString("errorCode"));
        // t still has a child, so deleting it fails.
        assertEquals("DELETE_MENU_FAIL", menu("delete", ",\"menuId\":\"" + top + "\"").getString("errorCode"));
        // The app can be named by bizAppNumber instead of bizAppId, and an unknown number gives
        // APP_NOT_FOUND.
        assertEquals("APP_NOT_FOUND", GatewayCall.post("/ai-meta/app/menu/getMenu", "{\"bizAppNumber\":\"nope\",\"menuId\":\"" + top + "\"}").getString("errorCode"));
    }

    @Test
    void permissionItemsIncludeTheViewItem() {
        JSONArray items = data(GatewayCall.post("/ai-meta/app/menu/listPermItems", "")).getJSONArray("permItems");
        // The list must contain the item with this fixed itemId, and the whole list is printed on
        // failure.
        assertTrue(items.stream().anyMatch(i -> "47150e89000000ac".equals(((JSONObject) i).getString("itemId"))), items.toJSONString());
    }

    /**
     * Concatenates each menu's name and seq in answer order, so menus a(1) and b(2) give "a1b2"
     * and one assertion checks both order and numbering.
     */
    private static String names(JSONArray menus) {
        StringBuilder s = new StringBuilder();
        menus.forEach(m -> s.append(((JSONObject) m).getString("name")).append(((JSONObject) m).getIntValue("seq")));
        return s.toString();
    }
}
