/*
 * Builds the cache for RoboSpice's service. createCacheManager registers one persister factory
 * that gives each response class an in-memory LRU persister of its own. Nothing is written to
 * disk, so cached responses go when the process ends.
 */
package com.brabeto.vtalkie.net;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.ObjectPersister;
import com.octo.android.robospice.persistence.ObjectPersisterFactory;
import com.octo.android.robospice.persistence.memory.CacheItem;
import com.octo.android.robospice.persistence.memory.LruCache;
import com.octo.android.robospice.persistence.memory.LruCacheObjectPersister;

/**
 * The SpiceService that runs the app's requests. Responses are kept in memory, per response
 * class and under the request's cache key (its URL), so that they can be read back offline for
 * as long as the process lives.
 */
public class RoboService extends SpiceService {

    private static final String TAG = RoboService.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Responses kept per response class; the least recently used ones go first.
     */
    private static final int CACHE_ENTRIES = 100;

    @Override
    public CacheManager createCacheManager(Application application) {
        CacheManager cacheManager = new CacheManager();
        // Each persister this factory makes gets its own LruCache of CACHE_ENTRIES, so one class's
        // entries never push out another class's.
        cacheManager.addPersister(new ObjectPersisterFactory(application) {
            @Override
            public <DATA> ObjectPersister<DATA> createObjectPersister(Class<DATA> clazz) {
                return new LruCacheObjectPersister<DATA>(clazz,
                        new LruCache<Object, CacheItem<DATA>>(CACHE_ENTRIES));
            }
        });
        return cacheManager;
    }
}
