package kd.bos.designer.ai.model.enums;

/**
 * Status of a requirement artifact throughout its lifecycle.
 */
public enum RequirementStatus {

    /** The source document is being parsed. */
    PARSING,

    /** Awaiting user review. */
    REVIEW_PENDING,

    /** Approved by the user. */
    APPROVED,

    /** Deployed. */
    DEPLOYED
}
