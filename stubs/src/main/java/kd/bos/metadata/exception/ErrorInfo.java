/* Stand-in for the host platform: an error found in metadata. */
package kd.bos.metadata.exception;

import java.io.Serializable;

public class ErrorInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String error;

    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
}
