/* Stand-in for the host platform: a SQL parameter; the database stand-in binds it by position. */
package kd.bos.dataentity;

import java.io.Serializable;

public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
