/* Stand-in for the host platform: a field that references base data. */
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.fielddefvalue.DefValueDesign;

public abstract class AbstractBasedataField<T> extends Field<T> {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private String defValue;
    private DefValueDesign defValueDesign;
    private String displayProp;
    private String editSearchProp;
    private FilterCondition filter;
    private String layoutId;
    private List<RefProp> refProps = new ArrayList<>();

    public String getBaseEntityId() { return baseEntityId; }
    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public void setDefValue(String defValue) { this.defValue = defValue; }
    public void setDefValueDesign(DefValueDesign defValueDesign) { this.defValueDesign = defValueDesign; }
    public String getDisplayProp() { return displayProp; }
    public void setDisplayProp(String displayProp) { this.displayProp = displayProp; }
    public void setEditSearchProp(String editSearchProp) { this.editSearchProp = editSearchProp; }
    public void setFilter(FilterCondition filter) { this.filter = filter; }
    public String getLayoutId() { return layoutId; }
    public void setLayoutId(String layoutId) { this.layoutId = layoutId; }
    public List<RefProp> getRefProps() { return refProps; }
}
