/*
 * Stand-in for the host platform: a domain model type definition: the element types a model type
 * offers.
 */
package kd.bos.metadata.domainmodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DomainModelType implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Category> categories = new ArrayList<>();

    public List<Category> getCategories() { return categories; }

    public ElementType getElementType(String id) {
        for (Category category : categories) {
            for (ElementType type : category.getElementTypes()) {
                if (type.getId() != null && type.getId().equals(id)) {
                    return type;
                }
            }
        }
        return null;
    }
}
