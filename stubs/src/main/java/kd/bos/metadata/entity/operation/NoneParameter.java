/* Stand-in for the host platform: the empty parameter of operations that take none. */
package kd.bos.metadata.entity.operation;

public class NoneParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;
}
