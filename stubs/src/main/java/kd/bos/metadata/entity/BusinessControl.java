/* Stand-in for the host platform: the business control switches of a main entity. */
package kd.bos.metadata.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BusinessControl implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean billType;
    private boolean botp;
    private boolean codeNumber;
    private Map<String, Object> customProperties = new HashMap<>();
    private boolean enableImport;
    private boolean isprint;
    private boolean noSearchEnabled;
    private boolean qingAnalysis;
    private boolean voucher;

    public boolean isBillType() { return billType; }
    public void setBillType(boolean billType) { this.billType = billType; }
    public boolean isBotp() { return botp; }
    public void setBotp(boolean botp) { this.botp = botp; }
    public boolean isCodeNumber() { return codeNumber; }
    public void setCodeNumber(boolean codeNumber) { this.codeNumber = codeNumber; }
    public Map<String, Object> getCustomProperties() { return customProperties; }
    public boolean isEnableImport() { return enableImport; }
    public void setEnableImport(boolean enableImport) { this.enableImport = enableImport; }
    public boolean isIsprint() { return isprint; }
    public void setIsprint(boolean isprint) { this.isprint = isprint; }
    public boolean isNoSearchEnabled() { return noSearchEnabled; }
    public void setNoSearchEnabled(boolean noSearchEnabled) { this.noSearchEnabled = noSearchEnabled; }
    public boolean isQingAnalysis() { return qingAnalysis; }
    public void setQingAnalysis(boolean qingAnalysis) { this.qingAnalysis = qingAnalysis; }
    public boolean isVoucher() { return voucher; }
    public void setVoucher(boolean voucher) { this.voucher = voucher; }
}
