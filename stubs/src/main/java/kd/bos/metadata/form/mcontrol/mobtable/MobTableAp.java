/* Stand-in for the host platform: the mob table control of a form layout. */
package kd.bos.metadata.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ContainerAp;

/**
 * Setters only here; the platform class also has getters for these values.
 */
public class MobTableAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean autoRowHeight;
    private List<Map<String, String>> freezeList = new ArrayList<>();
    private boolean landscapeDisplay;
    private String maxRowHeight;
    private String mobTableType;
    private boolean multi;
    private String selectType;
    private boolean showSelChexkbox;
    private boolean showSeq;
    private boolean verticalRoll;

    public void setAutoRowHeight(boolean autoRowHeight) { this.autoRowHeight = autoRowHeight; }
    public void setFreezeList(List<Map<String, String>> freezeList) { this.freezeList = freezeList; }
    public void setLandscapeDisplay(boolean landscapeDisplay) { this.landscapeDisplay = landscapeDisplay; }
    public void setMaxRowHeight(String maxRowHeight) { this.maxRowHeight = maxRowHeight; }
    public void setMobTableType(String mobTableType) { this.mobTableType = mobTableType; }
    public void setMulti(boolean multi) { this.multi = multi; }
    public void setSelectType(String selectType) { this.selectType = selectType; }
    public void setShowSelChexkbox(boolean showSelChexkbox) { this.showSelChexkbox = showSelChexkbox; }
    public void setShowSeq(boolean showSeq) { this.showSeq = showSeq; }
    public void setVerticalRoll(boolean verticalRoll) { this.verticalRoll = verticalRoll; }
}
