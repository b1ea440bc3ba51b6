/* Stand-in for the host platform: the materiel field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class MaterielField extends BasedataField {

    private static final long serialVersionUID = 1L;
}
