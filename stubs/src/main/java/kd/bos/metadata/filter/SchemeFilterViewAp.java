/* Stand-in for the host platform: the scheme filter view control of a form layout. */
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class SchemeFilterViewAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;
}
