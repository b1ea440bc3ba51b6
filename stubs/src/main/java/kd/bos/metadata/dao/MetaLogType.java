/* Stand-in for the host platform: kinds of metadata log entries. */
package kd.bos.metadata.dao;

public enum MetaLogType {
    AppFunctionSave, PageDelete, FormSave, AppMenuSave;

    public int getValue() {
        return ordinal();
    }
}
