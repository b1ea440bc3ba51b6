/* Stand-in for the host platform: the kinds of data-model design meta a reader loads. */
package kd.bos.datamodel.metadata;

public enum DMMetaCategory {
    /** The committed (M) data model. */
    MDataModel
}
