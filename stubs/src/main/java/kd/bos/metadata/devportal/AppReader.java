/* Stand-in for the host platform: reads app ids from t_meta_bizapp. */
package kd.bos.metadata.devportal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class AppReader {

    private AppReader() {
    }

    public static String getAppIdByNumber(String number) {
        return DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp WHERE fnumber = ?", new Object[]{number},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
