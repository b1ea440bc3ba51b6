/* Stand-in for the host platform: the time range field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class TimeRangeField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String endDateFieldKey;
    private String endDateFieldName;
    private String startDateFieldKey;
    private String startDateFieldName;

    public void setEndDateFieldKey(String endDateFieldKey) { this.endDateFieldKey = endDateFieldKey; }
    public void setEndDateFieldName(String endDateFieldName) { this.endDateFieldName = endDateFieldName; }
    public void setStartDateFieldKey(String startDateFieldKey) { this.startDateFieldKey = startDateFieldKey; }
    public void setStartDateFieldName(String startDateFieldName) { this.startDateFieldName = startDateFieldName; }
}
