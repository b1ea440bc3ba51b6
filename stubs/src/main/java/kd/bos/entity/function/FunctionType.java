/* Stand-in for the host platform: one function of the expression function catalogue. */
package kd.bos.entity.function;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {

    private final String id;
    private final LocaleString name;
    private final String def;
    private final LocaleString desc;
    private final String returnType;
    private final String groupId;
    private final String settingFormId;
    private final int seq;

    @SuppressWarnings("unchecked")
    FunctionType(Map<String, Object> data) {
        id = (String) data.get("id");
        name = LocaleString.fromMap((Map<String, Object>) data.get("name"));
        def = (String) data.get("def");
        desc = LocaleString.fromMap((Map<String, Object>) data.get("desc"));
        returnType = (String) data.get("returnType");
        groupId = (String) data.get("groupId");
        settingFormId = (String) data.get("settingFormId");
        seq = ((Number) data.get("seq")).intValue();
    }

    public String getId() { return id; }
    public LocaleString getName() { return name; }
    public String getDef() { return def; }
    public LocaleString getDesc() { return desc; }
    public String getReturnType() { return returnType; }
    public String getGroupId() { return groupId; }
    public String getSettingFormId() { return settingFormId; }
    public int getSeq() { return seq; }
}
