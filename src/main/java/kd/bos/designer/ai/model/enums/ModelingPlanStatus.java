package kd.bos.designer.ai.model.enums;

/**
 * Lifecycle status of a modeling plan.
 */
public enum ModelingPlanStatus {

    /** Plan created, not yet executed. */
    DRAFT,

    /** Operations are being executed. */
    EXECUTING,

    /** All operations completed successfully. */
    COMPLETED,

    /** Execution finished with some failures. */
    PARTIAL,

    /** Execution aborted. */
    ABORTED
}
