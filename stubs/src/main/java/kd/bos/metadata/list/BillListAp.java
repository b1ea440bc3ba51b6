/* Stand-in for the host platform: the bill list control of a form layout. */
package kd.bos.metadata.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.FieldSort;
import kd.bos.metadata.form.ContainerAp;

/**
 * Setters only here; the platform class also has getters for these values.
 */
public class BillListAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean defaultOrder;
    private boolean multi;
    private boolean multiOrder;
    private int pageRow;
    private List<FieldSort> sortSetting = new ArrayList<>();

    public void setDefaultOrder(boolean defaultOrder) { this.defaultOrder = defaultOrder; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public void setMultiOrder(boolean multiOrder) { this.multiOrder = multiOrder; }
    public void setPageRow(int pageRow) { this.pageRow = pageRow; }
    public void setSortSetting(List<FieldSort> sortSetting) { this.sortSetting = sortSetting; }
}
