/*
 * Stand-in for the host platform: a list of operation types and the filter that keeps those a form
 * may use. A type applies when it names no model type or names one of the form's model types; the
 * catalogue's types are the platform's own, open to every app and entity, so the app numbers and
 * the entity number restrict none of them.
 */
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

public class OperationTypes {

    private final List<OperationType> opTypes;

    public OperationTypes(List<OperationType> opTypes) {
        this.opTypes = opTypes;
    }

    public List<OperationType> getOpTypes() {
        return opTypes;
    }

    public OperationTypes filter(Set<String> modelTypes, List<String> appNumbers, String entityNumber) {
        List<OperationType> kept = new ArrayList<>();
        for (OperationType t : opTypes) {
            if (StringUtils.isBlank(t.getModelType())
                    || Arrays.stream(t.getModelType().split(",")).anyMatch(m -> modelTypes.contains(m.trim()))) {
                kept.add(t);
            }
        }
        return new OperationTypes(kept);
    }
}
