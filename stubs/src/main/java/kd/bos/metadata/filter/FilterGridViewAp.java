/* Stand-in for the host platform: the filter grid view control of a form layout. */
package kd.bos.metadata.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.filter.DefaultHiddenField;
import kd.bos.metadata.form.ContainerAp;

public class FilterGridViewAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private List<DefaultHiddenField> defaultShowFields = new ArrayList<>();

    public void setDefaultShowFields(List<DefaultHiddenField> defaultShowFields) { this.defaultShowFields = defaultShowFields; }
}
