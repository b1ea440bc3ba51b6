/*
 * Stand-in for the host platform: the root control of a bill form, with its list and mobile
 * layouts.
 */
package kd.bos.metadata.form;

public class BillFormAp extends FormAp {

    private static final long serialVersionUID = 1L;

    private FormMetadata listMeta;
    private FormMetadata mobListMeta;
    private FormMetadata mobMeta;

    public FormMetadata getListMeta() { return listMeta; }
    public void setListMeta(FormMetadata listMeta) { this.listMeta = listMeta; }
    public FormMetadata getMobListMeta() { return mobListMeta; }
    public void setMobListMeta(FormMetadata mobListMeta) { this.mobListMeta = mobListMeta; }
    public FormMetadata getMobMeta() { return mobMeta; }
    public void setMobMeta(FormMetadata mobMeta) { this.mobMeta = mobMeta; }
}
