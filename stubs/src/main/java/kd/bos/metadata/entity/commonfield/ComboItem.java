/* Stand-in for the host platform: one option of a combo field (shown unless hidden). */
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString caption;
    private String imageKey;
    private String isv;
    private boolean itemVisible = true;
    private int seq;
    private String value;

    public ComboItem() {
    }

    public ComboItem(int seq, LocaleString caption, String value) {
        this.seq = seq;
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public String getIsv() { return isv; }
    public boolean isItemVisible() { return itemVisible; }
    public void setItemVisible(boolean itemVisible) { this.itemVisible = itemVisible; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
