/*
 * Stand-in for the host platform: a column of a data-model table. colunmType is a java.sql.Types code
 * (see DataType); for DECIMAL the length is the precision and columnPrecision the scale. columnDef is
 * the default as SQL literal text.
 */
package kd.bos.datamodel.meta.element.pdm;

import kd.bos.datamodel.meta.element.ElementAp;

public class ColumnAp extends ElementAp {

    private String columnName;
    private int seq;
    private int colunmType;
    private int columnLength;
    private int columnPrecision;
    private boolean notNull;
    private Object columnDef;
    private boolean primaryKey;

    public String getColumnName() { return columnName; }
    public void setColumnName(String columnName) { this.columnName = columnName; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public int getColunmType() { return colunmType; }
    public void setColunmType(int colunmType) { this.colunmType = colunmType; }
    public int getColumnLength() { return columnLength; }
    public void setColumnLength(int columnLength) { this.columnLength = columnLength; }
    public int getColumnPrecision() { return columnPrecision; }
    public void setColumnPrecision(int columnPrecision) { this.columnPrecision = columnPrecision; }
    public boolean isNotNull() { return notNull; }
    public void setNotNull(boolean notNull) { this.notNull = notNull; }
    public Object getColumnDef() { return columnDef; }
    public void setColumnDef(Object columnDef) { this.columnDef = columnDef; }
    public boolean isPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }
}
