/* Stand-in for the host platform: turns a data model into design meta rows and stores them. */
package kd.bos.datamodel.metadata.pdm;

import java.util.List;

import kd.bos.datamodel.metadata.DataModelDesignMeta;

public interface IPDMDesignMetaWriter {

    /** The staged (D) row of the model: the tables that are new or modified against the committed model. */
    List<DataModelDesignMeta> convertToDeltaDesignMeta(PDMEntityMetadata metadata);

    /** The committed (M) row of the model, holding all of its packages and tables. */
    List<DataModelDesignMeta> convertToMDesignMeta(PDMEntityMetadata metadata);

    /** Stores each row: a PDMEntityDesignMeta in M, any other in D. */
    void save(List<DataModelDesignMeta> metas);

    /** Drops the staged (D) row of the model. */
    void deleteDeltaData(String modelId);
}
