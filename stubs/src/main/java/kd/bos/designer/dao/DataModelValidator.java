/*
 * Stand-in for the host platform's designer: checks a data model and adds what it finds to the
 * model's validator infos. Errors (level 2): a table name that is not a letter followed by letters,
 * digits and underscores; a table without a primary key or whose key names no column of the table;
 * a column name used twice. Warnings (level 1): a DECIMAL whose scale is not below its precision; a
 * NOT NULL large object.
 */
package kd.bos.designer.dao;

import java.util.HashSet;
import java.util.Set;

import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.exception.DataModelValidatorInfo;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.datamodel.pdm.model.DataType;

public class DataModelValidator {

    private static final int ERROR = 2;
    private static final int WARNING = 1;

    private final PDMEntityMetadata meta;

    public DataModelValidator(PDMEntityMetadata meta) {
        this.meta = meta;
    }

    public void validatorDataModel() {
        for (DMPackageAp pkg : meta.getPackageAps()) {
            for (TableAp t : pkg.getTableAps()) {
                validateTable(t);
            }
        }
    }

    private void validateTable(TableAp t) {
        String table = String.valueOf(t.getTableName());
        if (!table.matches("[A-Za-z][A-Za-z0-9_]*")) {
            add(ERROR, "table", table, t, "invalid table name");
        }
        if (t.getPrimaryKey() == null || t.getPrimaryKey().getPkColumnList().isEmpty()) {
            add(ERROR, "primaryKey", table, t, "the table has no primary key");
        } else {
            for (RefColumnAp ref : t.getPrimaryKey().getPkColumnList()) {
                if (t.getColumnName(ref.getRefId()) == null) {
                    add(ERROR, "primaryKey", table, t, "the primary key names no column of the table: " + ref.getKey());
                }
            }
        }
        Set<String> names = new HashSet<>();
        for (ColumnAp c : t.getColumns()) {
            String number = table + "." + c.getColumnName();
            DataType type = DataType.valueOf(c.getColunmType());
            if (!names.add(String.valueOf(c.getColumnName()).toUpperCase())) {
                add(ERROR, "column", number, c.getName() == null ? null : c.getName().getLocaleValue(), "duplicate column name");
            }
            if (type == DataType.DECIMAL && c.getColumnPrecision() >= c.getColumnLength()) {
                add(WARNING, "column", number, c.getName() == null ? null : c.getName().getLocaleValue(),
                        "the scale " + c.getColumnPrecision() + " is not below the precision " + c.getColumnLength());
            }
            if ((type == DataType.BLOB || type == DataType.CLOB || type == DataType.NCLOB) && c.isNotNull()) {
                add(WARNING, "column", number, c.getName() == null ? null : c.getName().getLocaleValue(),
                        "a large object column should allow null");
            }
        }
    }

    private void add(int level, String type, String number, TableAp t, String result) {
        add(level, type, number, t.getName() == null ? null : t.getName().getLocaleValue(), result);
    }

    private void add(int level, String type, String number, String name, String result) {
        meta.getValidatorInfos().add(new DataModelValidatorInfo(level, meta.getNumber(), type, number, name, result));
    }
}
