/*
 * Stand-in for the host platform: the expression function catalogue, host data read once from
 * functions.json beside this class (groups, and functions with their formats and descriptions).
 */
package kd.bos.entity.function;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FunctionTypes {

    private static FunctionTypes instance;

    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static synchronized FunctionTypes get() {
        if (instance == null) {
            try (InputStream in = FunctionTypes.class.getResourceAsStream("functions.json")) {
                JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                FunctionTypes types = new FunctionTypes();
                data.getJSONArray("groups").forEach(g -> types.functionGroups.add(new FunctionGroup(asMap(g))));
                data.getJSONArray("functions").forEach(f -> types.functionTypes.add(new FunctionType(asMap(f))));
                instance = types;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read the function catalogue", e);
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    public List<FunctionGroup> getFunctionGroups() { return Collections.unmodifiableList(functionGroups); }
    public List<FunctionType> getFunctionTypes() { return Collections.unmodifiableList(functionTypes); }
}
