/* Stand-in for the host platform: a package of a data model, holding its tables. */
package kd.bos.datamodel.meta.element;

import java.util.ArrayList;
import java.util.List;

import kd.bos.datamodel.meta.element.pdm.TableAp;

public class DMPackageAp extends ElementAp {

    private List<TableAp> tableAps = new ArrayList<>();

    public List<TableAp> getTableAps() { return tableAps; }
    public void setTableAps(List<TableAp> tableAps) { this.tableAps = tableAps; }
}
