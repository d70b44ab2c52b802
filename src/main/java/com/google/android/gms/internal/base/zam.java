package com.google.android.gms.internal.base;

import support.BoundedStore;

public final class zam extends BoundedStore {

    public zam() {
        super(10);
    }
}
