/* Stand-in for the host platform: the combo field of an entity. */
package kd.bos.metadata.entity.commonfield;

import java.util.ArrayList;
import java.util.List;

public class ComboField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private List<ComboItem> items = new ArrayList<>();

    public List<ComboItem> getItems() { return items; }
    public void setItems(List<ComboItem> items) { this.items = items; }
}
