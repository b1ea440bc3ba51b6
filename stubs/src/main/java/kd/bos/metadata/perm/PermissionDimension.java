/* Stand-in for the host platform: the data permission dimension of a main entity. */
package kd.bos.metadata.perm;

import java.io.Serializable;

public class PermissionDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dataAssistDimension;
    private String dataAssistDimensionField;
    private String dataDimension;
    private String dataDimensionField;
    private String dimension;
    private String publishApps;

    public String getDataAssistDimension() { return dataAssistDimension; }
    public void setDataAssistDimension(String dataAssistDimension) { this.dataAssistDimension = dataAssistDimension; }
    public String getDataAssistDimensionField() { return dataAssistDimensionField; }
    public void setDataAssistDimensionField(String dataAssistDimensionField) { this.dataAssistDimensionField = dataAssistDimensionField; }
    public String getDataDimension() { return dataDimension; }
    public void setDataDimension(String dataDimension) { this.dataDimension = dataDimension; }
    public String getDataDimensionField() { return dataDimensionField; }
    public void setDataDimensionField(String dataDimensionField) { this.dataDimensionField = dataDimensionField; }
    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    /**
     * publishApps has no getter in this stub, unlike the platform class.
     */
    public void setPublishApps(String publishApps) { this.publishApps = publishApps; }
}
