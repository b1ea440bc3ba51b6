/*
 * Stand-in for the host platform: an entity (main entity, entry, sub-entry). Its child list is
 * derived from the metadata's flat item list by EntityMetadata.createIndex and is not stored.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.rule.BizRule;

public abstract class Entity<T, U> extends EntityItem<T> {

    private static final long serialVersionUID = 1L;

    private List<BizRule> rules = new ArrayList<>();
    private List<SplitTable> splitTables = new ArrayList<>();
    private String tableName;
    private transient List<EntityItem<?>> items;

    public List<EntityItem<?>> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }
    public List<BizRule> getRules() { return rules; }
    public List<SplitTable> getSplitTables() { return splitTables; }
    public void setSplitTables(List<SplitTable> splitTables) { this.splitTables = splitTables; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
}
