/* Stand-in for the host platform: the card entry control of a form layout. */
package kd.bos.metadata.form.cardentry;

import kd.bos.metadata.form.control.EntryAp;

public class CardEntryAp extends EntryAp {

    private static final long serialVersionUID = 1L;

    private boolean showHeaderLine;
    private boolean totalLineNumber;

    public void setShowHeaderLine(boolean showHeaderLine) { this.showHeaderLine = showHeaderLine; }
    public void setTotalLineNumber(boolean totalLineNumber) { this.totalLineNumber = totalLineNumber; }
}
