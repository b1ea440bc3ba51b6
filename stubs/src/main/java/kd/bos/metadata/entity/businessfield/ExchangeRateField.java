/* Stand-in for the host platform: the exchange rate field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class ExchangeRateField extends DecimalField {

    private static final long serialVersionUID = 1L;
}
