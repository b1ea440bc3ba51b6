/*
 * Stand-in for the host platform: a business rule (server-side service) attached to an operation.
 */
package kd.bos.metadata.entity.operation;

import java.io.Serializable;

public class OpBizRuleElement implements Serializable {

    private static final long serialVersionUID = 1L;
}
