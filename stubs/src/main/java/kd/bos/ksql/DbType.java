/* Stand-in for the host platform: the database type codes of the KSQL translator. */
package kd.bos.ksql;

import java.util.Arrays;
import java.util.List;

public final class DbType {

    /** Code = index + 1; the families TransUtil groups them into are by name. */
    static final List<String> NAMES = Arrays.asList("Oracle", "SQLServer", "PostgreSQL", "MySQL", "DM",
            "GaussDB", "KingBase", "Vastbase", "TDSQL", "Gbase", "TiDB", "YasDB", "OceanBase_Oracle", "GoldenDB");

    private DbType() {
    }

    public static int getValue(String name) {
        int index = NAMES.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("unknown database type: " + name);
        }
        return index + 1;
    }

    static String nameOf(int value) {
        if (value < 1 || value > NAMES.size()) {
            throw new IllegalArgumentException("unknown database type code: " + value);
        }
        return NAMES.get(value - 1);
    }
}
