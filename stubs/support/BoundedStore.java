// Stand-in for the support library's LRU cache, which can't be had under this name: hands on to android.util.LruCache.
package support;

import android.util.LruCache;

public class BoundedStore<K, V> extends LruCache<K, V> {

    public BoundedStore(int maxSize) {
        super(maxSize);
    }
}
