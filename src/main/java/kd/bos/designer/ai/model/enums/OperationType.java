package kd.bos.designer.ai.model.enums;

/**
 * Types of BOS meta-design operations executed by the modeling engine.
 */
public enum OperationType {

    /** Create a new entity. */
    CREATE_ENTITY,

    /** Create a new field on an entity. */
    CREATE_FIELD,

    /** Create a relation. */
    CREATE_RELATION,

    /** Create a business rule. */
    CREATE_RULE,

    /** Register a plugin. */
    REGISTER_PLUGIN,

    /** Create a form scheme. */
    CREATE_FORM_SCHEME,

    /** Create a list scheme. */
    CREATE_LIST_SCHEME
}
