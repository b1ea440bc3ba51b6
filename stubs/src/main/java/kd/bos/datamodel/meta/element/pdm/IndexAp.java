/* Stand-in for the host platform: an index of a data-model table. */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.meta.element.ElementAp;

public class IndexAp extends ElementAp {

    private String indexName;
    private String tableName;
    private boolean unique;
    private boolean cluster;
    private List<RefColumnAp> indexColumnAps = new ArrayList<>();

    public String getIndexName() { return indexName; }
    public void setIndexName(String indexName) { this.indexName = indexName; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public boolean isUnique() { return unique; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public boolean isCluster() { return cluster; }
    public void setCluster(boolean cluster) { this.cluster = cluster; }
    public List<RefColumnAp> getIndexColumnAps() { return indexColumnAps; }
    public void setIndexColumnAps(List<RefColumnAp> indexColumnAps) { this.indexColumnAps = indexColumnAps; }
}
