/* Stand-in for the host platform: the city field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class CityField extends BasedataField {

    private static final long serialVersionUID = 1L;
}
