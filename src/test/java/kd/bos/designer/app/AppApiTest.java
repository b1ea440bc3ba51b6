/*
 * Tests the cloud, app and function group endpoints under /ai-meta, each test on numbers built
 * from its own random tag so tests do not collide. cloud creates cloud "c"+tag and returns
 * "demo_c"+tag, the number the checks expect the gateway to store. app creates app "a"+tag under
 * the given cloud and returns the appNumber from the answer. ok asserts that status is true and
 * returns data, and post also picks one key out of it. A cloud must exist before its app, and an
 * app before its function groups, so each test builds them in that order.
 */
package kd.bos.designer.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.designer.GatewayCall;

/** Clouds, apps and function groups through the gateway, on numbers of their own. */
class AppApiTest {

    /**
     * Six hex characters from a random UUID, giving numbers such as "c1a2b3c".
     */
    private final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 6);

    private static JSONObject ok(JSONObject r) {
        assertTrue(r.getBooleanValue("status"), r.toJSONString());
        return r.getJSONObject("data");
    }

    private static String post(String path, String body, String key) {
        return ok(GatewayCall.post(path, body)).getString(key);
    }

    private String cloud() {
        // The returned cloudId is unused; callers need the number, which is built with the "demo_"
        // prefix instead of read back.
        post("/ai-meta/cloud/create", "{\"name\":\"云\",\"number\":\"c" + tag + "\",\"type\":\"1\"}", "cloudId");
        return "demo_c" + tag;
    }

    private String app(String cloudNumber) {
        return post("/ai-meta/app/create", "{\"bizCloudNumber\":\"" + cloudNumber + "\",\"name\":\"应用\",\"number\":\"a" + tag + "\"}", "appNumber");
    }

    @Test
    void cloudCanBeUpdatedAndDeletedOnlyWithoutApps() {
        String cloud = cloud();
        post("/ai-meta/cloud/update", "{\"bizCloudNumber\":\"" + cloud + "\",\"name\":\"新云\"}", "cloudId");
        app(cloud);
        // Delete is refused while the cloud holds an app; it succeeds only after the app is
        // deleted, so these steps must stay in this order.
        assertEquals("CLOUD_NOT_DELETABLE", GatewayCall.post("/ai-meta/cloud/delete", "{\"bizCloudNumber\":\"" + cloud + "\"}").getString("errorCode"));
        post("/ai-meta/app/delete", "{\"bizAppNumber\":\"demo_a" + tag + "\"}", "appId");
        post("/ai-meta/cloud/delete", "{\"bizCloudNumber\":\"" + cloud + "\"}", "cloudId");
    }

    @Test
    void appIsCreatedOnceUpdatedPublishedAndRead() {
        String number = app(cloud());
        assertEquals("demo_a" + tag, number);
        // Creating the same app again is not an error: it succeeds with actionTaken "existed".
        assertEquals("existed", ok(GatewayCall.post("/ai-meta/app/create",
                "{\"bizCloudNumber\":\"demo_c" + tag + "\",\"name\":\"应用\",\"number\":\"a" + tag + "\"}")).getString("actionTaken"));
        post("/ai-meta/app/update", "{\"bizAppNumber\":\"" + number + "\",\"name\":\"订单\",\"openType\":\"1\",\"homeURL\":\"https://x\"}", "appId");
        post("/ai-meta/app/publish", "{\"bizAppNumber\":\"" + number + "\",\"action\":\"enable\"}", "appId");
        JSONObject info = ok(GatewayCall.post("/ai-meta/app/get", "{\"bizAppNumber\":\"" + number + "\"}")).getJSONObject("appInfo");
        assertEquals("订单", info.getString("name"));
        // After publish with action "enable", deploystatus reads "2".
        assertEquals("2", info.getString("deploystatus"));
        assertEquals("https://x", info.getString("homeURL"));
        assertEquals("云", info.getString("bizCloudName"));
    }

    @Test
    void extendingTwiceGivesTheSameExtension() {
        String number = app(cloud());
        JSONObject first = ok(GatewayCall.post("/ai-meta/app/extend", "{\"bizAppNumber\":\"" + number + "\"}"));
        assertEquals("extended", first.getString("actionTaken"));
        JSONObject second = ok(GatewayCall.post("/ai-meta/app/extend", "{\"bizAppNumber\":\"" + number + "\"}"));
        assertEquals("ext_existed", second.getString("actionTaken"));
        // The second extend returns the first call's appId, tagged "ext_existed".
        assertEquals(first.getString("appId"), second.getString("appId"));
        // Once extended, the original app is refused deletion with APP_NOT_DELETABLE.
        assertEquals("APP_NOT_DELETABLE", GatewayCall.post("/ai-meta/app/delete", "{\"bizAppNumber\":\"" + number + "\"}").getString("errorCode"));
    }

    @Test
    void listsCloudsWithTheirAppsAndTheShards() {
        String cloud = cloud();
        String number = app(cloud);
        // Even with locale en_US the cloud name comes back as the name given at creation.
        JSONArray clouds = ok(GatewayCall.get("/ai-meta/app/listAll", "locale=en_US&isOwner=true")).getJSONArray("data");
        // get throws NoSuchElementException if the new cloud is missing from the list.
        JSONObject mine = clouds.stream().map(JSONObject.class::cast).filter(c -> cloud.equals(c.getString("cloudNumber"))).findFirst().get();
        assertEquals(number, mine.getJSONArray("apps").getJSONObject(0).getString("appNumber"));
        assertEquals("云", mine.getString("cloudName"));
        // listDbInstances is called with an empty body and must still return at least one
        // instance.
        assertFalse(GatewayCall.post("/ai-meta/app/listDbInstances", "").getJSONArray("data").isEmpty());
        // A locale outside the supported set, here fr_FR, is refused with PARAM_INVALID.
        assertEquals("PARAM_INVALID", GatewayCall.get("/ai-meta/app/listAll", "locale=fr_FR").getString("errorCode"));
    }

    @Test
    void functionGroupsFormATreeAndAParentCannotBeDeleted() {
        String app = app(cloud());
        String parent = post("/ai-meta/app/unit/add", "{\"bizAppNumber\":\"" + app + "\",\"name\":\"基础\",\"number\":\"base\",\"seq\":1,\"description\":\"d\"}", "unitId");
        // The child is made by passing the parent's unitId as parentUnitId.
        String child = post("/ai-meta/app/unit/add", "{\"bizAppNumber\":\"" + app + "\",\"name\":\"订单\",\"number\":\"orders\",\"seq\":2,\"description\":\"d\",\"parentUnitId\":\"" + parent + "\"}", "unitId");
        post("/ai-meta/app/unit/update", "{\"bizAppNumber\":\"" + app + "\",\"unitId\":\"" + child + "\",\"name\":\"销售订单\"}", "unitId");
        // The list is a tree: the first root unit is the parent, holding the renamed child under
        // children.
        JSONObject root = ok(GatewayCall.post("/ai-meta/app/unit/list", "{\"bizAppNumber\":\"" + app + "\"}")).getJSONArray("units").getJSONObject(0);
        assertEquals("销售订单", root.getJSONArray("children").getJSONObject(0).getString("name"));
        assertEquals("base", ok(GatewayCall.post("/ai-meta/app/unit/get", "{\"bizAppNumber\":\"" + app + "\",\"unitId\":\"" + parent + "\"}")).getJSONObject("unit").getString("number"));
        // A group that still has a child cannot be deleted.
        assertEquals("DELETE_UNIT_FAIL", GatewayCall.post("/ai-meta/app/unit/delete", "{\"bizAppNumber\":\"" + app + "\",\"unitId\":\"" + parent + "\"}").getString("errorCode"));
        // seq 1000 is refused with PARAM_INVALID.
        assertEquals("PARAM_INVALID", GatewayCall.post("/ai-meta/app/unit/add", "{\"bizAppNumber\":\"" + app + "\",\"name\":\"x\",\"number\":\"x\",\"seq\":1000,\"description\":\"d\"}").getString("errorCode"));
        // a group cannot be moved under itself or its own child
        assertEquals("PARAM_INVALID", GatewayCall.post("/ai-meta/app/unit/update", "{\"bizAppNumber\":\"" + app + "\",\"unitId\":\"" + parent + "\",\"parentUnitId\":\"" + child + "\"}").getString("errorCode"));
        // Only the child is removed; the parent stays under this test's own app.
        post("/ai-meta/app/unit/delete", "{\"bizAppNumber\":\"" + app + "\",\"unitId\":\"" + child + "\"}", "unitId");
    }
}
