/* Stand-in for the host platform: the parameter of an operation. */
package kd.bos.metadata.entity.operation;

import java.io.Serializable;

public abstract class OperationParameter implements Serializable {

    private static final long serialVersionUID = 1L;
}
