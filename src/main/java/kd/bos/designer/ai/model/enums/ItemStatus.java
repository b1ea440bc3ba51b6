package kd.bos.designer.ai.model.enums;

/**
 * Status of a parsed item (entity, field, rule, etc.) in the requirement artifact.
 */
public enum ItemStatus {

    /** Confirmed. */
    CONFIRMED,

    /** Pending user review. */
    PENDING,

    /** Flagged as low confidence. */
    LOW_CONFIDENCE
}
