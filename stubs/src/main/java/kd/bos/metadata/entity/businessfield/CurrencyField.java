/* Stand-in for the host platform: the currency field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class CurrencyField extends BasedataField {

    private static final long serialVersionUID = 1L;
}
