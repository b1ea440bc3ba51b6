/* Stand-in for the host platform: the instant data sync setting of an entry grid. */
package kd.bos.form.control.grid;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class InstantSync implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;
    private Map<String, Object> columns = new HashMap<>();

    public void setAction(String action) { this.action = action; }
    public void setColumns(Map<String, Object> columns) { this.columns = columns; }
}
