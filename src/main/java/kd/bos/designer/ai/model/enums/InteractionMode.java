package kd.bos.designer.ai.model.enums;

/**
 * User interaction confirmation mode for the requirement parser.
 */
public enum InteractionMode {

    /** Guided mode. */
    GUIDED,

    /** Standard mode. */
    STANDARD,

    /** Expert mode. */
    EXPERT
}
