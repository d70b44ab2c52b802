/*
 * LruCache capped at 10 entries, each counted as size 1.
 */
package com.google.android.gms.internal.base;

import androidx.collection.LruCache;

public final class zam extends LruCache {

    public zam() {
        super(10);
    }
}
