package kd.bos.designer.ai.model.enums;

/**
 * Lifecycle status of an operation within a modeling plan.
 */
public enum OperationStatus {

    /** Created but not yet started. */
    PENDING_EXECUTION,

    /** Currently being executed. */
    EXECUTING,

    /** Finished successfully. */
    SUCCESS,

    /** Failed. */
    FAILED,

    /** Skipped. */
    SKIPPED
}
