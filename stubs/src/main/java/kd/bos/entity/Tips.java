/* Stand-in for the host platform: the help tip of a control. */
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements Serializable {

    private static final long serialVersionUID = 1L;

    private String billno;
    private LocaleString content;
    private String iconClassName;
    private boolean isConfirm;
    private boolean link;
    private List<TipLinkTitle> linkTitles = new ArrayList<>();
    private List<Map<String, Object>> oriLinkData = new ArrayList<>();
    private String place;
    private boolean showIcon;
    private LocaleString title;
    private String triggerType;
    private String type;

    public void setBillno(String billno) { this.billno = billno; }
    public void setContent(LocaleString content) { this.content = content; }
    public void setIconClassName(String iconClassName) { this.iconClassName = iconClassName; }
    public void setIsConfirm(boolean isConfirm) { this.isConfirm = isConfirm; }
    public void setLink(boolean link) { this.link = link; }
    public void setLinkTitles(List<TipLinkTitle> linkTitles) { this.linkTitles = linkTitles; }
    public void setOriLinkData(List<Map<String, Object>> oriLinkData) { this.oriLinkData = oriLinkData; }
    public void setPlace(String place) { this.place = place; }
    public void setShowIcon(boolean showIcon) { this.showIcon = showIcon; }
    public void setTitle(LocaleString title) { this.title = title; }
    public void setTriggerType(String triggerType) { this.triggerType = triggerType; }
    public void setType(String type) { this.type = type; }
}
