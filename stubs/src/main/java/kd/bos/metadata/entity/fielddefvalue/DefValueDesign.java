/* Stand-in for the host platform: the designed default value (function) of a field. */
package kd.bos.metadata.entity.fielddefvalue;

import java.io.Serializable;

public class DefValueDesign implements Serializable {

    private static final long serialVersionUID = 1L;

    private String funcParameter;
    private String funcType;

    public void setFuncParameter(String funcParameter) { this.funcParameter = funcParameter; }
    public void setFuncType(String funcType) { this.funcType = funcType; }
}
