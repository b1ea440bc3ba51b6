/* Stand-in for the host platform: the tab layout setting of a bill form. */
package kd.bos.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TabLayout implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean enabled;
    private String splitPos;
    private List<TabLayoutItem> tabLayoutItems = new ArrayList<>();

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setSplitPos(String splitPos) { this.splitPos = splitPos; }
    public void setTabLayoutItems(List<TabLayoutItem> tabLayoutItems) { this.tabLayoutItems = tabLayoutItems; }
}
