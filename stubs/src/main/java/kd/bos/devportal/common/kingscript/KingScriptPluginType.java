/* Stand-in for the host platform: the kinds of script plugin, each with the code a script record stores. */
package kd.bos.devportal.common.kingscript;

public enum KingScriptPluginType {
    FORM_PLUGIN("form"),
    BILL_PLUGIN("bill"),
    LIST_PLUGIN("list"),
    OPERATE_PLUGIN("operate"),
    BASE_DATA_CONTROLLER("basedatacontroller");

    private final String value;

    KingScriptPluginType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
