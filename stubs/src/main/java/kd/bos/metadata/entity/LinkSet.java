/* Stand-in for the host platform: the link setting of a bill entity (tracker table, items, plug-ins). */
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class LinkSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Plugin> convRulePlugIns = new ArrayList<>();
    private List<LinkSetItem> items = new ArrayList<>();
    private List<Plugin> plugIns = new ArrayList<>();
    private String trackerTable;
    private String wbSnapTable;

    public void setConvRulePlugIns(List<Plugin> convRulePlugIns) { this.convRulePlugIns = convRulePlugIns; }
    public void setItems(List<LinkSetItem> items) { this.items = items; }
    public void setPlugIns(List<Plugin> plugIns) { this.plugIns = plugIns; }
    public void setTrackerTable(String trackerTable) { this.trackerTable = trackerTable; }
    public void setWbSnapTable(String wbSnapTable) { this.wbSnapTable = wbSnapTable; }
}
