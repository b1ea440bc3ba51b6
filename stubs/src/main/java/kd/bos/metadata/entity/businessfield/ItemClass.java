/* Stand-in for the host platform: one base data type of a multi-type base data field. */
package kd.bos.metadata.entity.businessfield;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class ItemClass implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;
    private LocaleString caption;

    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
}
