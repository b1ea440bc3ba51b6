/* Stand-in for the host platform: the basedata field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class BasedataField extends AbstractBasedataField<Object> {

    private static final long serialVersionUID = 1L;

    private boolean bizBasedata;

    public void setBizBasedata(boolean bizBasedata) { this.bizBasedata = bizBasedata; }
}
