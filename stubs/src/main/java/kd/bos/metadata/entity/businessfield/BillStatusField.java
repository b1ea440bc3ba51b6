/* Stand-in for the host platform: the bill status field of an entity. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.businessfield.billstatusfield.StatusItem;
import kd.bos.metadata.entity.commonfield.ComboField;

public class BillStatusField extends ComboField {

    private static final long serialVersionUID = 1L;

    private List<StatusItem> statusItems = new ArrayList<>();

    public List<StatusItem> getStatusItems() { return statusItems; }
    public void setStatusItems(List<StatusItem> statusItems) { this.statusItems = statusItems; }
}
