/* Stand-in for the host platform: the main entity of a base data form. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class BaseEntity extends BillEntity {

    private static final long serialVersionUID = 1L;

    private List<Plugin> basedataControllers = new ArrayList<>();

    public List<Plugin> getBasedataControllers() { return basedataControllers; }
}
