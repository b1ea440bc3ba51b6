/* Stand-in for the host platform: the transfer container control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class TransferContainerAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private int transferContainerStyle;

    public void setTransferContainerStyle(int transferContainerStyle) { this.transferContainerStyle = transferContainerStyle; }
}
