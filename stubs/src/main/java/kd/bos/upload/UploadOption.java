/* Stand-in for the host platform: the upload settings of an upload button (files, suffixes, limits, URL). */
package kd.bos.upload;

import java.io.Serializable;

public class UploadOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private long limitCount;
    private long limitSize;
    private boolean multiple;
    private String suffix;
    private String url;

    public long getLimitCount() { return limitCount; }
    public void setLimitCount(long limitCount) { this.limitCount = limitCount; }
    public long getLimitSize() { return limitSize; }
    public void setLimitSize(long limitSize) { this.limitSize = limitSize; }
    public boolean isMultiple() { return multiple; }
    public void setMultiple(boolean multiple) { this.multiple = multiple; }
    public String getSuffix() { return suffix; }
    public void setSuffix(String suffix) { this.suffix = suffix; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
}
