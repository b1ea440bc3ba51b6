/* Stand-in for the host platform: the assistant field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class AssistantField extends BasedataField {

    private static final long serialVersionUID = 1L;

    private String asstCloudNumber;
    private String asstParentId;
    private String asstTypeId;
    private String asstTypeNumber;

    public String getAsstCloudNumber() { return asstCloudNumber; }
    public void setAsstCloudNumber(String asstCloudNumber) { this.asstCloudNumber = asstCloudNumber; }
    public String getAsstParentId() { return asstParentId; }
    public String getAsstTypeId() { return asstTypeId; }
    public void setAsstTypeId(String asstTypeId) { this.asstTypeId = asstTypeId; }
    public String getAsstTypeNumber() { return asstTypeNumber; }
    public void setAsstTypeNumber(String asstTypeNumber) { this.asstTypeNumber = asstTypeNumber; }
}
