/* Stand-in for the host platform: a property of the referenced data that a field also loads. */
package kd.bos.entity.property;

import java.io.Serializable;

public class RefProp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public RefProp(String name) {
        this.name = name;
    }

}
