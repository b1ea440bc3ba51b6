/*
 * Stand-in for the host platform: one element type of a domain model definition and what it
 * accepts.
 */
package kd.bos.metadata.domainmodel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ElementType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> accept = new HashMap<>();
    private Map<String, Object> acceptParent = new HashMap<>();
    private boolean container;
    private String id;
    private Map<String, Object> notAccept = new HashMap<>();

    public Map<String, Object> getAccept() { return accept; }
    public Map<String, Object> getAcceptParent() { return acceptParent; }
    public boolean isContainer() { return container; }
    public String getId() { return id; }
    public Map<String, Object> getNotAccept() { return notAccept; }
}
