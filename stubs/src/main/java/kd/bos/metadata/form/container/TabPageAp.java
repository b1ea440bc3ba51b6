/* Stand-in for the host platform: the tab page control of a form layout. */
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private String imageKey;
    private List<DropdownItem> tabPageOperationItems = new ArrayList<>();

    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public List<DropdownItem> getTabPageOperationItems() { return tabPageOperationItems; }
}
