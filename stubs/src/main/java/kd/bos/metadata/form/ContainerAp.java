/*
 * Stand-in for the host platform: a control that holds child controls. Its child list is derived
 * from the form's flat item list by FormMetadata.createIndex and is not stored itself.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.collap.FieldId;

public class ContainerAp<T> extends ControlAp<T> {

    private static final long serialVersionUID = 1L;

    private String alignContent;
    private String alignItems;
    private boolean bkFull;
    private String bkRepeat;
    private String backgroundImg;
    private List<FieldId> collapFields = new ArrayList<>();
    private String justifyContent;
    private String overflow;
    private transient List<ControlAp<?>> items;
    private boolean shadow;

    public void setAlignContent(String alignContent) { this.alignContent = alignContent; }
    public void setAlignItems(String alignItems) { this.alignItems = alignItems; }
    public void setBKFull(boolean bkFull) { this.bkFull = bkFull; }
    public void setBKRepeat(String bkRepeat) { this.bkRepeat = bkRepeat; }
    public void setBackgroundImg(String backgroundImg) { this.backgroundImg = backgroundImg; }
    public List<FieldId> getCollapFields() { return collapFields; }
    public void setJustifyContent(String justifyContent) { this.justifyContent = justifyContent; }
    public List<ControlAp<?>> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }
    public void setOverflow(String overflow) { this.overflow = overflow; }
    public void setShadow(boolean shadow) { this.shadow = shadow; }
}
