/* Stand-in for the host platform: the common date filter column of a list filter view. */
package kd.bos.metadata.filter;

public class CommonDateFilterColumnAp extends CommonFilterColumnAp {

    private static final long serialVersionUID = 1L;
}
