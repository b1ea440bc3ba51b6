/*
 * Stand-in for the host platform: a plug-in registered on a form, operation or entity (class name,
 * type, enabled).
 */
package kd.bos.metadata;

import java.io.Serializable;

public class Plugin implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bizAppId;
    private String className;
    private String description;
    private boolean enabled;
    private String fpk;
    private int rowKey;
    private String script;
    private String scriptFullName;
    private String scriptNumber;
    private int type;

    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getClassName() { return className; }
    public void setClassName(String className) { this.className = className; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getFpk() { return fpk; }
    public void setFpk(String fpk) { this.fpk = fpk; }
    public int getRowKey() { return rowKey; }
    public void setRowKey(int rowKey) { this.rowKey = rowKey; }
    public String getScript() { return script; }
    public void setScript(String script) { this.script = script; }
    public String getScriptFullName() { return scriptFullName; }
    public void setScriptFullName(String scriptFullName) { this.scriptFullName = scriptFullName; }
    public String getScriptNumber() { return scriptNumber; }
    public void setScriptNumber(String scriptNumber) { this.scriptNumber = scriptNumber; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
}
