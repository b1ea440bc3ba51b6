/*
 * Stand-in for the host platform: the deployment files of a data model. The first (and here only)
 * file is <number>.kpdm, the model with its packages and tables as JSON.
 */
package kd.bos.datamodel.metadata.pdm;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.metadata.deploy.DeployFile;

public final class DeployPDMMetadataDao {

    private DeployPDMMetadataDao() {
    }

    /** The files of the model's entity design meta; this stand-in keeps no diagrams, so diagram is not read. */
    public static List<DeployFile> getDataModelMetadata(DataModelDesignMeta entity, DataModelDesignMeta diagram) {
        JSONObject model = (JSONObject) JSON.toJSON(entity);
        model.remove("data");
        model.put("packageAps", JSON.parseArray(entity.getData()));
        String number = entity instanceof PDMEntityDesignMeta ? ((PDMEntityDesignMeta) entity).getNumber() : entity.getId();
        List<DeployFile> files = new ArrayList<>();
        files.add(new DeployFile(number + ".kpdm", JSON.toJSONString(model, SerializerFeature.PrettyFormat)));
        return files;
    }
}
