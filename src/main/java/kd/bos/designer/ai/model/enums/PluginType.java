package kd.bos.designer.ai.model.enums;

/**
 * Plugin / validator types supported by the modeling engine.
 */
public enum PluginType {

    /** Operation plugin. */
    OPERATION,

    /** Form plugin. */
    FORM,

    /** List plugin. */
    LIST,

    /** Validator plugin. */
    VALIDATOR
}
