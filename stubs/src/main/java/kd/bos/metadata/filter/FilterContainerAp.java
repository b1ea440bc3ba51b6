/* Stand-in for the host platform: the filter container control of a form layout. */
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterContainerAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean defCollapse;
    private String entityId;
    private boolean quickSearchAll;

    public void setDefCollapse(boolean defCollapse) { this.defCollapse = defCollapse; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setQuickSearchAll(boolean quickSearchAll) { this.quickSearchAll = quickSearchAll; }
}
