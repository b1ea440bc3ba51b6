/* Stand-in for the host platform: a category of element types in a domain model definition. */
package kd.bos.metadata.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Category implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseType;
    private List<ElementType> elementTypes = new ArrayList<>();

    public String getBaseType() { return baseType; }
    public List<ElementType> getElementTypes() { return elementTypes; }
}
