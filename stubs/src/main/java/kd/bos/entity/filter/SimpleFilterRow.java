/* Stand-in for the host platform: one row of a filter condition. */
package kd.bos.entity.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FilterValue> baseDataIds = new ArrayList<>();
    private String compareType;
    private String compareTypeDesc;
    private String fieldName;
    private boolean fixed;
    private String leftBracket;
    private boolean lock;
    private String logic;
    private String rightBracket;
    private List<FilterValue> value = new ArrayList<>();

    public void setBaseDataIds(List<FilterValue> baseDataIds) { this.baseDataIds = baseDataIds; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public void setCompareTypeDesc(String compareTypeDesc) { this.compareTypeDesc = compareTypeDesc; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public void setFixed(boolean fixed) { this.fixed = fixed; }
    public void setLeftBracket(String leftBracket) { this.leftBracket = leftBracket; }
    public void setLock(boolean lock) { this.lock = lock; }
    public void setLogic(String logic) { this.logic = logic; }
    public void setRightBracket(String rightBracket) { this.rightBracket = rightBracket; }
    public void setValue(List<FilterValue> value) { this.value = value; }
}
