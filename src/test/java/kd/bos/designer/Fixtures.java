package kd.bos.designer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

/** A cloud, an app with two function groups and a bill form, made through the API as a user would. */
public final class Fixtures {

    /** The seeded bill template's form id. */
    public static final String BILL_TEMPLATE = "0A1F79D7BILL01";

    public final String tag = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
    public final String appId;
    public final String unitId;
    public final String otherUnitId;

    public Fixtures() {
        data(GatewayCall.post("/ai-meta/cloud/create", "{\"name\":\"云\",\"number\":\"c" + tag + "\",\"type\":\"1\"}"));
        appId = data(GatewayCall.post("/ai-meta/app/create",
                "{\"bizCloudNumber\":\"demo_c" + tag + "\",\"name\":\"应用\",\"number\":\"a" + tag + "\"}")).getString("appId");
        unitId = unit("u1");
        otherUnitId = unit("u2");
    }

    private String unit(String number) {
        return data(GatewayCall.post("/ai-meta/app/unit/add", "{\"bizAppId\":\"" + appId + "\",\"name\":\"" + number
                + "\",\"number\":\"" + number + "\",\"seq\":1,\"description\":\"d\"}")).getString("unitId");
    }

    /** A new bill form inheriting the bill template; answers the inherit result's data. */
    public JSONObject billForm(String number) {
        return data(GatewayCall.post("/ai-meta/form/action/inherit", "{\"parentFormId\":\"" + BILL_TEMPLATE + "\",\"bizAppId\":\""
                + appId + "\",\"bizUnitId\":\"" + unitId + "\",\"number\":\"" + number + "\",\"name\":\"" + number + "\"}"));
    }

    /** The data of a successful answer. */
    public static JSONObject data(JSONObject answer) {
        assertTrue(answer.getBooleanValue("status"), answer.toJSONString());
        return answer.getJSONObject("data");
    }
}
