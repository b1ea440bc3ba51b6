/* Stand-in for the host platform: the committed (M) row of a data model, stored in t_dm_pdmmodel. */
package kd.bos.datamodel.metadata.pdm;

import kd.bos.dataentity.metadata.DataEntityTypeAttribute;
import kd.bos.datamodel.metadata.DataModelDesignMeta;

@DataEntityTypeAttribute(tableName = "t_dm_pdmmodel")
public class PDMEntityDesignMeta extends DataModelDesignMeta {

    private String number;
    private String name;
    private String bizAppId;
    private String productVer;

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getProductVer() { return productVer; }
    public void setProductVer(String productVer) { this.productVer = productVer; }
}
