/* Stand-in for the host platform: the feature switches of a field (copyable, importable, ...). */
package kd.bos.entity;

import java.io.Serializable;

public class Features implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean allowvoucher;
    private boolean bulkEditable;
    private boolean convertTote;
    private boolean copyable;
    private boolean exportable;
    private boolean f7BatchFill;
    private boolean importable;
    private boolean multiFillable;
    private boolean seriesNewTote;

    public void setAllowvoucher(boolean allowvoucher) { this.allowvoucher = allowvoucher; }
    public void setBulkEditable(boolean bulkEditable) { this.bulkEditable = bulkEditable; }
    public void setConvertTote(boolean convertTote) { this.convertTote = convertTote; }
    public void setCopyable(boolean copyable) { this.copyable = copyable; }
    public void setExportable(boolean exportable) { this.exportable = exportable; }
    public void setF7BatchFill(boolean f7BatchFill) { this.f7BatchFill = f7BatchFill; }
    public void setImportable(boolean importable) { this.importable = importable; }
    public void setMultiFillable(boolean multiFillable) { this.multiFillable = multiFillable; }
    public void setSeriesNewTote(boolean seriesNewTote) { this.seriesNewTote = seriesNewTote; }
}
