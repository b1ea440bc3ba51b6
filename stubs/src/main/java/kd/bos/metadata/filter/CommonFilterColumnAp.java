/* Stand-in for the host platform: the common filter column of a list filter view. */
package kd.bos.metadata.filter;

public class CommonFilterColumnAp extends FilterColumnAp {

    private static final long serialVersionUID = 1L;
}
