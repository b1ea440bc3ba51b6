/* Stand-in for the host platform: the scheme date filter column of a list filter view. */
package kd.bos.metadata.filter;

public class SchemeDateFilterColumnAp extends SchemeFilterColumnAp {

    private static final long serialVersionUID = 1L;
}
