/*
 * Stand-in for the host platform's designer: the DDL that brings a database from the base (committed)
 * data model to the current one. Per changed table one file <TABLE>.sql: CREATE TABLE (with primary
 * key) for a new table; ALTER TABLE ADD / ALTER COLUMN for new and changed columns, ADD CONSTRAINT for
 * a new primary key; CREATE INDEX for new indexes. Tables and columns only in the base are not dropped.
 */
package kd.bos.designer.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.IndexAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.DataType;

public class PDMModelCompare {

    /** Against the committed model of the same id. */
    public Map<String, Map<String, String>> comparePDModel(PDMEntityMetadata current) {
        return comparePDModel((PDMEntityMetadata) PDMDesignMetaVisitFactory.getPDMDesignMetaReader()
                .loadBaseMeta(current.getId(), DMMetaCategory.MDataModel), current);
    }

    /** Model number -> (file name -> DDL). */
    public Map<String, Map<String, String>> comparePDModel(PDMEntityMetadata base, PDMEntityMetadata current) {
        Map<String, TableAp> baseTables = new HashMap<>();
        for (TableAp t : tables(base)) {
            baseTables.put(t.getTableName().toUpperCase(), t);
        }
        Map<String, String> files = new LinkedHashMap<>();
        for (TableAp t : tables(current)) {
            TableAp old = baseTables.get(t.getTableName().toUpperCase());
            String ddl = old == null ? create(t) : alter(old, t);
            if (!ddl.isEmpty()) {
                files.put(t.getTableName().toUpperCase() + ".sql", ddl);
            }
        }
        Map<String, Map<String, String>> result = new HashMap<>();
        result.put(current.getNumber(), files);
        return result;
    }

    private static List<TableAp> tables(PDMEntityMetadata meta) {
        List<TableAp> list = new ArrayList<>();
        if (meta != null) {
            for (DMPackageAp p : meta.getPackageAps()) {
                p.getTableAps().stream().filter(t -> t.getTableName() != null).forEach(list::add);
            }
        }
        return list;
    }

    private static String create(TableAp t) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(t.getTableName()).append(" (");
        String cols = t.getColumns().stream().map(c -> "\n    " + column(c)).collect(Collectors.joining(","));
        sb.append(cols);
        if (t.getPrimaryKey() != null) {
            sb.append(",\n    CONSTRAINT ").append(t.getPrimaryKey().getPk()).append(" PRIMARY KEY (")
                    .append(refs(t, t.getPrimaryKey().getPkColumnList())).append(')');
        }
        sb.append("\n);\n");
        t.getIndexs().forEach(i -> sb.append(index(t, i)));
        return sb.toString();
    }

    private static String alter(TableAp old, TableAp t) {
        Map<String, ColumnAp> oldCols = new HashMap<>();
        old.getColumns().forEach(c -> oldCols.put(c.getColumnName().toUpperCase(), c));
        StringBuilder sb = new StringBuilder();
        for (ColumnAp c : t.getColumns()) {
            ColumnAp o = oldCols.get(c.getColumnName().toUpperCase());
            if (o == null) {
                sb.append("ALTER TABLE ").append(t.getTableName()).append(" ADD ").append(column(c)).append(";\n");
            } else if (!column(o).equals(column(c))) {
                sb.append("ALTER TABLE ").append(t.getTableName()).append(" ALTER COLUMN ").append(column(c)).append(";\n");
            }
        }
        if (old.getPrimaryKey() == null && t.getPrimaryKey() != null) {
            sb.append("ALTER TABLE ").append(t.getTableName()).append(" ADD CONSTRAINT ").append(t.getPrimaryKey().getPk())
                    .append(" PRIMARY KEY (").append(refs(t, t.getPrimaryKey().getPkColumnList())).append(");\n");
        }
        List<String> oldIndexes = old.getIndexs().stream().map(i -> String.valueOf(i.getIndexName()).toUpperCase())
                .collect(Collectors.toList());
        t.getIndexs().stream().filter(i -> !oldIndexes.contains(String.valueOf(i.getIndexName()).toUpperCase()))
                .forEach(i -> sb.append(index(t, i)));
        return sb.toString();
    }

    private static String column(ColumnAp c) {
        DataType type = DataType.valueOf(c.getColunmType());
        String sql = type == null ? "UNKNOWN(" + c.getColunmType() + ")" : type.name();
        if (type != null && type.isCharType()) {
            sql += "(" + c.getColumnLength() + ")";
        } else if (type == DataType.DECIMAL) {
            sql += "(" + c.getColumnLength() + "," + c.getColumnPrecision() + ")";
        }
        String def = Objects.toString(c.getColumnDef(), "");
        return c.getColumnName() + " " + sql + (def.isEmpty() ? "" : " DEFAULT " + def) + (c.isNotNull() ? " NOT NULL" : "");
    }

    private static String index(TableAp t, IndexAp i) {
        return "CREATE " + (i.isUnique() ? "UNIQUE " : "") + "INDEX " + i.getIndexName() + " ON " + t.getTableName()
                + " (" + refs(t, i.getIndexColumnAps()) + ");\n";
    }

    private static String refs(TableAp t, List<RefColumnAp> refs) {
        return refs.stream().map(r -> t.getColumnName(r.getRefId()) != null ? t.getColumnName(r.getRefId()) : r.getKey())
                .collect(Collectors.joining(", "));
    }
}
