/*
 * Shared helpers of the metadata services: the environment gate every write passes first.
 */
package kd.bos.designer.property.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.devportal.EnvTypeHelper;

public final class MetadataUtil {

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private MetadataUtil() {
    }

    /**
     * Null when metadata may be written here; otherwise the reason it may not: the platform is
     * being upgraded, or this is a production environment.
     */
    public static String checkEnv() {
        if (EnvTypeHelper.isDeploying()) {
            return ResManager.loadKDString("平台正在进行系统升级，暂不允许进行此操作，请稍后再试。", "MetadataUtil_3", BOS_DESIGNER_AI);
        }
        if (EnvTypeHelper.isProductEnv()) {
            return ResManager.loadKDString("生产环境不允许修改元数据。", "MetadataUtil_4", BOS_DESIGNER_AI);
        }
        return null;
    }
}
