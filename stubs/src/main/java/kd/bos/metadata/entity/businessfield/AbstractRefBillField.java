/* Stand-in for the host platform: a field that references a bill. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;

public abstract class AbstractRefBillField<T> extends Field<T> {

    private static final long serialVersionUID = 1L;

    private String billEntityId;
    private String displayProp;
    private String editSearchProp;
    private FilterCondition filter;
    private String layoutId;
    private List<RefProp> refProps = new ArrayList<>();

    public String getBillEntityId() { return billEntityId; }
    public void setBillEntityId(String billEntityId) { this.billEntityId = billEntityId; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public void setEditSearchProp(String editSearchProp) { this.editSearchProp = editSearchProp; }
    public void setFilter(FilterCondition filter) { this.filter = filter; }
    public void setLayoutId(String layoutId) { this.layoutId = layoutId; }
    public List<RefProp> getRefProps() { return refProps; }
}
