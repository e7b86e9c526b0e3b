// Stand-in for the host platform's data-set engine: options for caching a data set.
package kd.bos.algo;

public class CacheHint {
    private String cacheId;

    private CacheHint() {
    }

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getCacheId() {
        return cacheId;
    }
}
