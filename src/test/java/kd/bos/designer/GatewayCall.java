package kd.bos.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.gateway.ApiGateway;

/** Calls the API as the gateway stand-in routes it, and reads the answer. */
public final class GatewayCall {

    private GatewayCall() {
    }

    public static JSONObject post(String path, String body) {
        return JSON.parseObject(ApiGateway.handle("POST", path, null, body));
    }

    public static JSONObject get(String path, String query) {
        return JSON.parseObject(ApiGateway.handle("GET", path, query, null));
    }
}
