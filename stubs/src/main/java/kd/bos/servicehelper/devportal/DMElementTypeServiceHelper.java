/*
 * Stand-in for the host platform: loads the operation types an app can use. Every app builds on
 * the platform, whose catalogue lies in kd/bos/entity/operate/operationtypes.txt; the stand-in has
 * no app-registered types, so each app gets the platform's catalogue, read afresh on each call.
 */
package kd.bos.servicehelper.devportal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.OperationType;
import kd.bos.entity.operate.OperationTypes;

public final class DMElementTypeServiceHelper {

    private DMElementTypeServiceHelper() {
    }

    public static OperationTypes loadOperationTypes(String appNumber) {
        List<OperationType> types = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                OperationTypes.class.getResourceAsStream("operationtypes.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] c = line.split("\\|", -1);
                LocaleString name = new LocaleString();
                name.put("zh_CN", c[1]);
                name.put("en_US", c[2]);
                types.add(new OperationType(c[0], name, Long.parseLong(c[3]), c[4], c[5].isEmpty() ? null : c[5]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new OperationTypes(types);
    }
}
