/*
 * Stand-in for the host platform: finds the controls of a form layout that use an operation, the
 * buttons and toolbar items whose operation key it is and those whose drop-down items name it.
 */
package kd.bos.devportal.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.ButtonAp;

public final class OperationKeyFinder {

    private OperationKeyFinder() {
    }

    /** From the key of each control that uses the operation to what in it refers to it. */
    public static Map<String, List<String>> findOperationsByKey(FormMetadata form, String operationKey) {
        Map<String, List<String>> refs = new LinkedHashMap<>();
        for (ControlAp<?> item : form.getItems()) {
            if (!(item instanceof ButtonAp)) {
                continue;
            }
            ButtonAp button = (ButtonAp) item;
            List<String> uses = new ArrayList<>();
            if (operationKey.equals(button.getOperationKey())) {
                uses.add("OperationKey");
            }
            for (DropdownItem dropdown : button.getDropdownItems()) {
                if (operationKey.equals(dropdown.getOperationKey())) {
                    uses.add("DropdownItem " + dropdown.getKey());
                }
            }
            if (!uses.isEmpty()) {
                refs.put(button.getKey(), uses);
            }
        }
        return refs;
    }
}
