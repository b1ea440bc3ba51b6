/* Stand-in for the host platform: kinds of metadata a log entry is about. */
package kd.bos.metadata.dao;

public enum MetaType {
    App, Form;

    public int getValue() {
        return ordinal();
    }
}
