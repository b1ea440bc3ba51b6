/*
 * Runs one metadata-modeling job and reports on it in two places: a job row kept by AiProjectDAO
 * and a StreamBuffer that the caller watches. createJob must be called first, because executeJob
 * only updates the row whose jobId it returns. executeJob sets the row to RUNNING and hands the
 * work to MetadataExecutionService.executePlan. It then writes SUCCESS, PARTIAL or FAILED, along
 * with the JSON of the result map and the first created form id that extractFirstFormId finds in
 * that map.
 */
package kd.bos.designer.ai.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.designer.ai.context.StreamBuffer;
import kd.bos.designer.ai.dao.AiProjectDAO;

/**
 * Bill modeling orchestrator for the AI flow.
 *
 * <p>This service:
 * <ol>
 *   <li>Creates a modeling job record and returns its jobId</li>
 *   <li>Executes the plan via MetadataExecutionService</li>
 *   <li>Stores the execution result in the job record</li>
 * </ol>
 */
public class BillModelingService {

    private static final Logger LOG = Logger.getLogger(BillModelingService.class.getName());

    private final AiProjectDAO projectDAO;
    private final MetadataExecutionService executionService;
    /**
     * Turns the whole execution result map into the JSON stored on the job row; one mapper is
     * created per service instance and used for every job.
     */
    private final ObjectMapper objectMapper;

    public BillModelingService(AiProjectDAO projectDAO, MetadataExecutionService executionService) {
        this.projectDAO = projectDAO;
        this.executionService = executionService;
        this.objectMapper = new ObjectMapper();
    }

    /**
     * Creates a new modeling job record for the project.
     *
     * @param projectId    AI project ID
     * @param templateNumber optional form template number
     * @param bizAppId     Cosmic app id
     * @param bizUnitId    Cosmic business unit ID
     * @return the newly created jobId
     */
    public String createJob(long projectId, String templateNumber, String bizAppId, String bizUnitId) {
        return projectDAO.createModelingJob(projectId, null,
                templateNumber, bizAppId, bizUnitId, null);
    }

    /**
     * Executes the modeling workflow: plan execution via MetadataExecutionService.
     * The execution result is stored in the job record. On failure, the job
     * is marked FAILED and the error is reported to the stream buffer.
     *
     * @param jobId        job ID
     * @param projectId    AI project ID
     * @param bizAppId     Cosmic app id
     * @param bizUnitId    Cosmic business unit ID
     * @param templateNumber optional form template number
     * @param buf          stream buffer for status/progress
     */
    public void executeJob(String jobId, long projectId, String bizAppId, String bizUnitId,
                           String templateNumber, StreamBuffer buf) {
        buf.setStatus("Initializing modeling task...");
        // The row is set to RUNNING before the plan runs, so it shows the job as in progress for
        // the whole executePlan call.
        projectDAO.updateModelingJobStatus(jobId, "RUNNING", null, null, null);

        Map<String, Object> executionResult;
        try {
            buf.setStatus("Calling Cosmic KDDM API to create metadata...");
            buf.setProgress(10.0, 100);
            executionResult = executionService.executePlan(projectId, bizAppId, bizUnitId, templateNumber);

            // Only a literal Boolean.TRUE under "success" counts as full success; a missing key,
            // null or the string "true" all lead to PARTIAL below.
            boolean overallSuccess = Boolean.TRUE.equals(executionResult.get("success"));
            String resultJson = objectMapper.writeValueAsString(executionResult);
            // Can be null when no entity succeeded; the row then gets no form id, even for
            // PARTIAL.
            String formId = extractFirstFormId(executionResult);

            buf.setProgress(100.0, 100);
            buf.setStatus(overallSuccess ? "Modeling completed" : "Modeling completed (partial failure)");

            // A result without full success is stored as PARTIAL with a fixed message, not as
            // FAILED; FAILED is only written by the catch block, when executePlan, JSON writing or
            // a DAO call throws.
            projectDAO.updateModelingJobStatus(jobId,
                    overallSuccess ? "SUCCESS" : "PARTIAL",
                    formId,
                    overallSuccess ? null : "Some entities failed to create",
                    resultJson);

            // Build doneResult for the controller to return
            Map<String, Object> doneResult = new LinkedHashMap<String, Object>();
            // The caller receives this payload when the stream ends: a type tag, the jobId and the
            // raw execution map, kept in insertion order by LinkedHashMap.
            doneResult.put("type", "executionResult");
            doneResult.put("jobId", jobId);
            doneResult.put("data", executionResult);
            buf.setDoneResult(doneResult);

        } catch (Exception e) {
            LOG.log(Level.SEVERE,
                    "[BillModelingService] Modeling task failed, jobId=" + jobId, e);
            // Some exceptions carry no message, so the class name is used instead; the row and the
            // stream always get a non-null error text.
            String errMsg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            projectDAO.updateModelingJobStatus(jobId, "FAILED", null, errMsg, null);
            buf.setError("Modeling failed: " + errMsg);
        }
    }

    /**
     * Extracts the formId of the first successfully created entity from the execution result.
     * Returns null if none was found.
     */
    @SuppressWarnings("unchecked")
    private String extractFirstFormId(Map<String, Object> executionResult) {
        try {
            Object entityResults = executionResult.get("entityResults");
            if (entityResults instanceof List) {
                for (Object item : (List<Object>) entityResults) {
                    if (item instanceof Map) {
                        Map<String, Object> r = (Map<String, Object>) item;
                        // An entity counts only if its own success flag is Boolean.TRUE and it has
                        // a formId key. For example, [{success:false, formId:A}, {success:true,
                        // formId:B}] gives "B". A formId key whose value is null becomes the text
                        // "null" through String.valueOf.
                        if (Boolean.TRUE.equals(r.get("success")) && r.containsKey("formId")) {
                            return String.valueOf(r.get("formId"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // non-critical
        }
        // Reached when entityResults is missing or not a List, when no Map entry qualifies, or
        // when a cast inside the loop threw.
        return null;
    }
}
