/* Stand-in for the host platform: the common base data filter column of a list filter view. */
package kd.bos.metadata.filter;

public class CommonBaseDataFilterColumnAp extends CommonFilterColumnAp {

    private static final long serialVersionUID = 1L;

    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) { this.baseEntityId = baseEntityId; }
}
