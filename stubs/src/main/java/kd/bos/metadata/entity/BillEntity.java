/* Stand-in for the host platform: the main entity of a bill. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.org.OrgRelationConfig;

public class BillEntity extends MainEntity {

    private static final long serialVersionUID = 1L;

    private String billParameter;
    private String billTypePara;
    private CtLinkSet ctLinkSet;
    private String defaultPageSetting;
    private LinkSet linkSet;
    private String mainOrg;
    private List<OrgRelationConfig> orgRelationConfigList = new ArrayList<>();

    public String getBillParameter() { return billParameter; }
    public void setBillParameter(String billParameter) { this.billParameter = billParameter; }
    public String getBillTypePara() { return billTypePara; }
    public void setBillTypePara(String billTypePara) { this.billTypePara = billTypePara; }
    public CtLinkSet getCtLinkSet() { return ctLinkSet; }
    public void setCtLinkSet(CtLinkSet ctLinkSet) { this.ctLinkSet = ctLinkSet; }
    public String getDefaultPageSetting() { return defaultPageSetting; }
    public void setDefaultPageSetting(String defaultPageSetting) { this.defaultPageSetting = defaultPageSetting; }
    public LinkSet getLinkSet() { return linkSet; }
    public void setLinkSet(LinkSet linkSet) { this.linkSet = linkSet; }
    public String getMainOrg() { return mainOrg; }
    public void setOrgRelationConfigList(List<OrgRelationConfig> orgRelationConfigList) { this.orgRelationConfigList = orgRelationConfigList; }
}
