/*
 * A modeling plan built from an approved artifact: its ordered operations, the counts of how they
 * went, the template recommended for the bills and whether the requirement holds several bills.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import kd.bos.designer.ai.model.enums.ModelingPlanStatus;

/**
 * Modeling plan.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModelingPlan {

    /**
     * Returned as planId in the result map of MetadataExecutionService.executePlan.
     */
    private String modelingPlanId;
    private String requirementId;
    private int artifactVersion;
    private String generatedAt;
    private ModelingPlanStatus status;
    /**
     * executePlan reads every operation's sourceNodeId from this list without a null check, so a
     * plan handed there needs a list, even an empty one. An empty list means no bill is built, and
     * executePlan then reports success false.
     */
    private List<ModelingOperation> operations;
    /**
     * The four counts are independent ints. The setters do not check that success, failed and
     * skipped add up to total.
     */
    private int totalCount;
    private int successCount;
    private int failedCount;
    private int skippedCount;
    /**
     * executePlan uses this when the caller's template number is null or blank. The value
     * bos_basetpl makes each bill a BaseFormModel; any other value, null included, makes it a
     * BillFormModel.
     */
    private String recommendedTemplate;
    private boolean multipleBills;

    public String getModelingPlanId() { return modelingPlanId; }
    public void setModelingPlanId(String modelingPlanId) { this.modelingPlanId = modelingPlanId; }

    public String getRequirementId() { return requirementId; }
    public void setRequirementId(String requirementId) { this.requirementId = requirementId; }

    public int getArtifactVersion() { return artifactVersion; }
    public void setArtifactVersion(int artifactVersion) { this.artifactVersion = artifactVersion; }

    public String getGeneratedAt() { return generatedAt; }
    public void setGeneratedAt(String generatedAt) { this.generatedAt = generatedAt; }

    public ModelingPlanStatus getStatus() { return status; }
    public void setStatus(ModelingPlanStatus status) { this.status = status; }

    public List<ModelingOperation> getOperations() { return operations; }
    public void setOperations(List<ModelingOperation> operations) { this.operations = operations; }

    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }

    public int getSuccessCount() { return successCount; }
    public void setSuccessCount(int successCount) { this.successCount = successCount; }

    public int getFailedCount() { return failedCount; }
    public void setFailedCount(int failedCount) { this.failedCount = failedCount; }

    public int getSkippedCount() { return skippedCount; }
    public void setSkippedCount(int skippedCount) { this.skippedCount = skippedCount; }

    public String getRecommendedTemplate() { return recommendedTemplate; }
    public void setRecommendedTemplate(String recommendedTemplate) { this.recommendedTemplate = recommendedTemplate; }

    public boolean isMultipleBills() { return multipleBills; }
    public void setMultipleBills(boolean multipleBills) { this.multipleBills = multipleBills; }
}
