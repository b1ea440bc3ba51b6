/* Stand-in for the host platform: one item of a drop-down button menu. */
package kd.bos.metadata.entity.commonfield;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.upload.UploadOption;

public class DropdownItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String background;
    private String id;
    private String imageKey;
    private int index;
    private boolean isMerge;
    private boolean isSwitch;
    private boolean isTheme;
    private String isv;
    private String key;
    private String lock;
    private String operationKey;
    private LocaleString subTitle;
    private LocaleString title;
    private UploadOption uploadConfig;
    private boolean uploadable;
    private String visible;

    public void setBackground(String background) { this.background = background; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setImageKey(String imageKey) { this.imageKey = imageKey; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public void setIsMerge(boolean isMerge) { this.isMerge = isMerge; }
    public void setIsSwitch(boolean isSwitch) { this.isSwitch = isSwitch; }
    public void setIsTheme(boolean isTheme) { this.isTheme = isTheme; }
    public String getIsv() { return isv; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setLock(String lock) { this.lock = lock; }
    public String getOperationKey() { return operationKey; }
    public void setOperationKey(String operationKey) { this.operationKey = operationKey; }
    public void setSubTitle(LocaleString subTitle) { this.subTitle = subTitle; }
    public LocaleString getTitle() { return title; }
    public void setTitle(LocaleString title) { this.title = title; }
    public void setUploadConfig(UploadOption uploadConfig) { this.uploadConfig = uploadConfig; }
    public void setUploadable(boolean uploadable) { this.uploadable = uploadable; }
    public String getVisible() { return visible; }
    public void setVisible(String visible) { this.visible = visible; }
}
