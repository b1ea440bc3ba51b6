package kd.bos.designer.ai.model.enums;

/**
 * Complexity levels for business rules extracted by the parser.
 */
public enum RuleComplexity {

    /** Simple rule. */
    SIMPLE,

    /** Complex rule. */
    COMPLEX
}
