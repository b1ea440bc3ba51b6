/* Stand-in for the host platform: the developer (ISV) registered for this data centre. */
package kd.bos.entity;

import java.io.Serializable;

public class ISVInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
