/* Stand-in for the host platform: a group of the expression function catalogue. */
package kd.bos.entity.function;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionGroup {

    private final String id;
    private final LocaleString name;
    private final int seq;
    private final boolean visible;

    @SuppressWarnings("unchecked")
    FunctionGroup(Map<String, Object> data) {
        id = (String) data.get("id");
        name = LocaleString.fromMap((Map<String, Object>) data.get("name"));
        seq = ((Number) data.get("seq")).intValue();
        visible = !Boolean.FALSE.equals(data.get("visible"));
    }

    public String getId() { return id; }
    public LocaleString getName() { return name; }
    public int getSeq() { return seq; }
    public boolean isVisible() { return visible; }
}
