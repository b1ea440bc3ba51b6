/* Stand-in for the host platform: a page's key/value cache. */
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {

    String getPageId();

    void put(String key, String value);

    void put(Map<String, String> values);

    String get(String key);

    void remove(String key);

    void expireAfter(int timeout);

    Map<String, String> getAll();

    void putBigObject(String key, String value);

    String getBigObject(String key);

    void removeBigObject(String key);

    void saveChanges();

    void batchRemove(List<String> keys);
}
