/*
 * Stand-in for the host platform: looks up domain model type definitions (which control types a
 * model type offers and what each may contain). The stand-in ships no such definitions, so there
 * is no DomainModelType to return and no parent model type is known.
 */
package kd.bos.metadata.domainmodel.define;

import java.util.HashSet;
import java.util.Set;

import kd.bos.metadata.domainmodel.DomainModelType;

public final class DomainModelTypeFactory {

    private DomainModelTypeFactory() {
    }

    public static DomainModelType getDomainModelType(String modelType, boolean includeExt) {
        return null;
    }

    public static Set<String> getParentDomainType(String modelType) {
        return new HashSet<>();
    }
}
