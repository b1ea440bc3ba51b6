/* Stand-in for the host platform: reads data-model design meta. */
package kd.bos.datamodel.metadata.pdm;

import kd.bos.datamodel.metadata.DMMetaCategory;

public interface IPDMDesignMetaReader {

    /** The committed (M) model of this id as a PDMEntityMetadata, or null. */
    Object loadBaseMeta(String id, DMMetaCategory category);

    /** The committed model with its staged (D) changes on top, or null when the model does not exist. */
    PDMEntityMetadata loadPDMMetadata(String id);
}
