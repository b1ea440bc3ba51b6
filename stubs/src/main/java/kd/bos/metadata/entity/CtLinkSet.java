/* Stand-in for the host platform: the Ct link setting of a bill entity (tracker tables, items, plug-ins). */
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class CtLinkSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Plugin> convRulePlugIns = new ArrayList<>();
    private String ctTrackerTable;
    private String ctWbSnapTable;
    private List<CtLinkSetItem> items = new ArrayList<>();
    private String lkTrackerTable;
    private List<Plugin> plugIns = new ArrayList<>();

    public void setConvRulePlugIns(List<Plugin> convRulePlugIns) { this.convRulePlugIns = convRulePlugIns; }
    public void setCtTrackerTable(String ctTrackerTable) { this.ctTrackerTable = ctTrackerTable; }
    public void setCtWbSnapTable(String ctWbSnapTable) { this.ctWbSnapTable = ctWbSnapTable; }
    public void setItems(List<CtLinkSetItem> items) { this.items = items; }
    public void setLkTrackerTable(String lkTrackerTable) { this.lkTrackerTable = lkTrackerTable; }
    public void setPlugIns(List<Plugin> plugIns) { this.plugIns = plugIns; }
}
