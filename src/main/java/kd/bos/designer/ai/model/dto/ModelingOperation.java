/*
 * One step of a modeling plan: which node of the artifact it creates, with which parameters, in
 * which order, after which other steps, and how far it has got.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import kd.bos.designer.ai.model.enums.OperationStatus;
import kd.bos.designer.ai.model.enums.OperationType;

/**
 * Modeling operation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelingOperation {

    private String operationId;
    private int seq;
    private OperationType type;
    private String apiEndpoint;
    private Map<String, Object> params;
    /**
     * Plain strings naming the steps this one waits for. Nothing here checks that they name real
     * steps or that they form no cycle.
     */
    private List<String> dependsOn;
    /**
     * Id of the artifact entity or field this step creates. MetadataExecutionService builds its
     * planned set from these ids alone, so a node is made only when some operation carries its id.
     * The execution path does not read seq, type, params or status.
     */
    private String sourceNodeId;
    private OperationStatus status;

    public String getOperationId() { return operationId; }
    public void setOperationId(String operationId) { this.operationId = operationId; }

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }

    public OperationType getType() { return type; }
    public void setType(OperationType type) { this.type = type; }

    public String getApiEndpoint() { return apiEndpoint; }
    public void setApiEndpoint(String apiEndpoint) { this.apiEndpoint = apiEndpoint; }

    public Map<String, Object> getParams() { return params; }
    public void setParams(Map<String, Object> params) { this.params = params; }

    public List<String> getDependsOn() { return dependsOn; }
    public void setDependsOn(List<String> dependsOn) { this.dependsOn = dependsOn; }

    public String getSourceNodeId() { return sourceNodeId; }
    public void setSourceNodeId(String sourceNodeId) { this.sourceNodeId = sourceNodeId; }

    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
}
