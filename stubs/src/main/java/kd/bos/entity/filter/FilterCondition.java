/* Stand-in for the host platform: a filter condition made of filter rows. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String filter;
    private boolean forList;
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public void setFilter(String filter) { this.filter = filter; }
    public void setForList(boolean forList) { this.forList = forList; }
    public void addFilterRow(SimpleFilterRow row) { filterRow.add(row); }
}
