/*
 * Stand-in for the host platform: a table of a data model with its columns, indexes and primary key.
 * The modified flag marks a table changed since it was read; it is not stored.
 */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.datamodel.meta.element.ElementAp;

public class TableAp extends ElementAp {

    private String tableName;
    private int seq;
    private long version;
    private LocaleString comment;
    private LocaleString description;
    private boolean allowDict;
    private String sourceTableId;
    private List<ColumnAp> columns = new ArrayList<>();
    private List<IndexAp> indexs = new ArrayList<>();
    private PrimaryKeyAp primaryKey;
    private boolean modified;

    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public LocaleString getComment() { return comment; }
    public void setComment(LocaleString comment) { this.comment = comment; }
    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
    public boolean isAllowDict() { return allowDict; }
    public void setAllowDict(boolean allowDict) { this.allowDict = allowDict; }
    public String getSourceTableId() { return sourceTableId; }
    public void setSourceTableId(String sourceTableId) { this.sourceTableId = sourceTableId; }
    public List<ColumnAp> getColumns() { return columns; }
    public void setColumns(List<ColumnAp> columns) { this.columns = columns; }
    public List<IndexAp> getIndexs() { return indexs; }
    public void setIndexs(List<IndexAp> indexs) { this.indexs = indexs; }
    public PrimaryKeyAp getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(PrimaryKeyAp primaryKey) { this.primaryKey = primaryKey; }

    @JSONField(serialize = false)
    public boolean isModified() { return modified; }
    public void setModified(boolean modified) { this.modified = modified; }

    /** The name of the column with the given id, or null. */
    public String getColumnName(String columnId) {
        if (columns != null && columnId != null) {
            for (ColumnAp c : columns) {
                if (columnId.equals(c.getId())) {
                    return c.getColumnName();
                }
            }
        }
        return null;
    }
}
