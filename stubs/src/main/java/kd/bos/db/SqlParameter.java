/* Stand-in for the host platform: the database layer's name for the same SQL parameter. */
package kd.bos.db;

public class SqlParameter extends kd.bos.dataentity.SqlParameter {

    private static final long serialVersionUID = 1L;

    public SqlParameter(String name, int dbType, Object value) {
        super(name, dbType, value);
    }
}
