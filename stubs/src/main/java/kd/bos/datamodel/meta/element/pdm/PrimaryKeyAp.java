/* Stand-in for the host platform: the primary key of a data-model table (pk = constraint name). */
package kd.bos.datamodel.meta.element.pdm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.meta.element.ElementAp;

public class PrimaryKeyAp extends ElementAp {

    private String pk;
    private String tableName;
    private boolean cluster;
    private List<RefColumnAp> pkColumnList = new ArrayList<>();

    public String getPk() { return pk; }
    public void setPk(String pk) { this.pk = pk; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public boolean isCluster() { return cluster; }
    public void setCluster(boolean cluster) { this.cluster = cluster; }
    public List<RefColumnAp> getPkColumnList() { return pkColumnList; }
    public void setPkColumnList(List<RefColumnAp> pkColumnList) { this.pkColumnList = pkColumnList; }
}
