/* Stand-in for the host platform: the date time field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String maxDate;
    private String minDate;

    public void setMaxDate(String maxDate) { this.maxDate = maxDate; }
    public void setMinDate(String minDate) { this.minDate = minDate; }
}
