package kd.bos.designer.ai.model.enums;

/**
 * Relation types between entities in the BOS platform.
 */
public enum RelationType {

    /** One-to-one relation. */
    ONE_TO_ONE,

    /** One-to-many relation. */
    ONE_TO_MANY,

    /** Many-to-one relation. */
    MANY_TO_ONE,

    /** Many-to-many relation. */
    MANY_TO_MANY
}
