/* Stand-in for the host platform: a reference from a primary key or an index to a column (refId = the column's id). */
package kd.bos.datamodel.meta.element.pdm;

import kd.bos.datamodel.meta.element.ElementAp;

public class RefColumnAp extends ElementAp {

    private String refId;

    public String getRefId() { return refId; }
    public void setRefId(String refId) { this.refId = refId; }
}
