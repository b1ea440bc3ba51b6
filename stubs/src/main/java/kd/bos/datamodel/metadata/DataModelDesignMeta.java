/*
 * Stand-in for the host platform: one stored row of data-model design meta. data holds the model's
 * packages and tables as JSON. A plain DataModelDesignMeta is a staged (D) row keyed by the model id;
 * the committed (M) row is a PDMEntityDesignMeta.
 */
package kd.bos.datamodel.metadata;

public class DataModelDesignMeta {

    private String id;
    private String masterId;
    private String product;
    private String type;
    private String description;
    private String data;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getMasterId() { return masterId; }
    public void setMasterId(String masterId) { this.masterId = masterId; }
    public String getProduct() { return product; }
    public void setProduct(String product) { this.product = product; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
}
