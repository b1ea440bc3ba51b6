/* Stand-in for the host platform: the qr code control of a form layout. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class QRCodeAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private int qrCodeShowStyle;
    private boolean showBarCodeValue;

    public void setQrCodeShowStyle(int qrCodeShowStyle) { this.qrCodeShowStyle = qrCodeShowStyle; }
    public void setShowBarCodeValue(boolean showBarCodeValue) { this.showBarCodeValue = showBarCodeValue; }
}
