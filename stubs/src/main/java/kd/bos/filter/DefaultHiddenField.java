/* Stand-in for the host platform: a field a filter view shows by default. */
package kd.bos.filter;

import java.io.Serializable;

public class DefaultHiddenField implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;

    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
}
