/*
 * Stand-in for the host platform: the column types of a data model. Each value is its java.sql.Types
 * code; the name is the SQL type name the DDL uses.
 */
package kd.bos.datamodel.pdm.model;

import java.sql.Types;

public enum DataType {
    CHAR(Types.CHAR), NCHAR(Types.NCHAR), VARCHAR(Types.VARCHAR), NVARCHAR(Types.NVARCHAR),
    SMALLINT(Types.SMALLINT), INT(Types.INTEGER), BIGINT(Types.BIGINT), DECIMAL(Types.DECIMAL),
    DATE(Types.DATE), TIME(Types.TIME), DATETIME(Types.TIMESTAMP),
    BLOB(Types.BLOB), CLOB(Types.CLOB), NCLOB(Types.NCLOB), XML(Types.SQLXML);

    private final int value;

    DataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type with this java.sql.Types code, or null. */
    public static DataType valueOf(int value) {
        for (DataType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }

    /** The type of this name, ignoring case; an unknown name throws IllegalArgumentException. */
    public static DataType valueOfName(String name) {
        for (DataType t : values()) {
            if (t.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return t;
            }
        }
        throw new IllegalArgumentException("unknown data type: " + name);
    }

    /** The type for a JDBC type code, the near ones mapped to theirs (NUMERIC to DECIMAL, ...); null if none. */
    public static DataType fromSqlType(int sqlType) {
        switch (sqlType) {
            case Types.NUMERIC: return DECIMAL;
            case Types.TINYINT: return SMALLINT;
            case Types.LONGVARCHAR: return CLOB;
            case Types.LONGNVARCHAR: return NCLOB;
            case Types.TIMESTAMP_WITH_TIMEZONE: return DATETIME;
            default: return valueOf(sqlType);
        }
    }

    public boolean isCharType() {
        return this == CHAR || this == NCHAR || this == VARCHAR || this == NVARCHAR;
    }
}
