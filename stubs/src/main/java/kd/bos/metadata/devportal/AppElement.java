/* Stand-in for the host platform: the app element of an app's metadata (its version). */
package kd.bos.metadata.devportal;

import java.io.Serializable;

public class AppElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
