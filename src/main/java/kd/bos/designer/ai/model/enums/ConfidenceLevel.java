package kd.bos.designer.ai.model.enums;

/**
 * Confidence levels for AI-identified requirement items.
 */
public enum ConfidenceLevel {

    /** High confidence. */
    HIGH,

    /** Medium confidence. */
    MEDIUM,

    /** Low confidence; the item should be reviewed. */
    LOW
}
