/* Stand-in for the host platform: one panel entry of a tab layout. */
package kd.bos.metadata;

import java.io.Serializable;

public class TabLayoutItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private int group;
    private int order;
    private String panelKey;

    public void setGroup(int group) { this.group = group; }
    public void setOrder(int order) { this.order = order; }
    public void setPanelKey(String panelKey) { this.panelKey = panelKey; }
}
