/*
 * Stand-in for the host platform: the table metadata reader of a database type. Every type is read
 * through the JDBC metadata of the one database, in its PUBLIC schema; a table name matches as
 * given or in upper case (how unquoted names are stored).
 */
package kd.bos.db.meta;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class MetaFactory {

    private MetaFactory() {
    }

    public static Meta getMeta(String dbType) {
        return new Meta();
    }

    /** Reads the columns of a table. */
    public static final class Meta {

        /** The table's columns in their order; empty for a table the route does not have. */
        public List<Column> queryColumns(DBRoute route, String tableName) throws SQLException {
            try (Connection c = DB.openConnection()) {
                DatabaseMetaData md = c.getMetaData();
                List<Column> columns = read(md, tableName);
                return columns.isEmpty() ? read(md, tableName.toUpperCase(Locale.ROOT)) : columns;
            }
        }

        private static List<Column> read(DatabaseMetaData md, String table) throws SQLException {
            String pattern = table.replace("_", md.getSearchStringEscape() + "_").replace("%", md.getSearchStringEscape() + "%");
            List<Column> columns = new ArrayList<>();
            try (ResultSet rs = md.getColumns(null, "PUBLIC", pattern, null)) {
                while (rs.next()) {
                    int type = rs.getInt("DATA_TYPE");
                    String dataType = rs.getString("TYPE_NAME");
                    if (type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR) {
                        dataType += "(" + rs.getInt("COLUMN_SIZE") + ")";
                    } else if (type == Types.DECIMAL || type == Types.NUMERIC) {
                        dataType += "(" + rs.getInt("COLUMN_SIZE") + "," + rs.getInt("DECIMAL_DIGITS") + ")";
                    }
                    columns.add(new Column(rs.getString("COLUMN_NAME"), dataType,
                            rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable, rs.getString("REMARKS")));
                }
            }
            return columns;
        }
    }

    /** One column: name, type (with length or precision and scale), whether it takes null, comment. */
    public static final class Column {
        private final String columnName;
        private final String dataType;
        private final boolean nullable;
        private final String comment;

        Column(String columnName, String dataType, boolean nullable, String comment) {
            this.columnName = columnName;
            this.dataType = dataType;
            this.nullable = nullable;
            this.comment = comment;
        }

        public String getColumnName() { return columnName; }
        public String getDataType() { return dataType; }
        public boolean isNullable() { return nullable; }
        public String getComment() { return comment; }
    }
}
