/* Stand-in for the host platform: the scheme filter column of a list filter view. */
package kd.bos.metadata.filter;

public class SchemeFilterColumnAp extends FilterColumnAp {

    private static final long serialVersionUID = 1L;
}
