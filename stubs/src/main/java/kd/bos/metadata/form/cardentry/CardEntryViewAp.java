/* Stand-in for the host platform: the card entry view control of a form layout. */
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.ContainerAp;

public class CardEntryViewAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private int layoutStyle;

    public void setLayoutStyle(int layoutStyle) { this.layoutStyle = layoutStyle; }
}
