/*
 * Keeps an append-only list of int tags paired with object values in two parallel arrays, along
 * with a used-slot count and a mutability flag. Every add or merge first calls zze, which throws
 * UnsupportedOperationException once zzf has cleared the flag, and then zzi, which grows both
 * arrays together. zza shares one read-only empty instance, while zzd and zzc return writable
 * ones.
 */
package com.google.android.gms.internal.auth;

import java.util.Arrays;

public final class zzha {
    private static final zzha zza = new zzha(0, new int[0], new Object[0], false);
    /**
     * Number of used slots; array entries past it are spare capacity, which equals and hashCode
     * ignore.
     */
    private int zzb;
    private int[] zzc;
    private Object[] zzd;
    private boolean zze;

    private zzha(int count, int[] tags, Object[] objects, boolean mutable) {
        this.zzb = count;
        this.zzc = tags;
        this.zzd = objects;
        this.zze = mutable;
    }

    private zzha() {
        this(0, new int[8], new Object[8], true);
    }

    public static zzha zza() {
        return zza;
    }

    /**
     * Returns a new writable instance holding first's entries followed by second's, with no spare
     * capacity; counts 2 and 3 give 5 entries, with second's at indexes 2 to 4.
     */
    public static zzha zzc(zzha first,
                           zzha second) {
        int count = first.zzb + second.zzb;
        int[] tags = Arrays.copyOf(first.zzc, count);
        System.arraycopy(second.zzc, 0, tags, first.zzb, second.zzb);
        Object[] objects = Arrays.copyOf(first.zzd, count);
        System.arraycopy(second.zzd, 0, objects, first.zzb, second.zzb);
        return new zzha(count, tags, objects, true);
    }

    public static zzha zzd() {
        return new zzha(0, new int[8], new Object[8], true);
    }

    /**
     * Grows only when minCapacity exceeds the array length, to the larger of minCapacity and 1.5
     * times the count, but never below 8: count 8 needing 9 grows to 12, and count 0 needing 1
     * grows to 8.
     */
    private final void zzi(int minCapacity) {
        int[] currentTags = this.zzc;
        if (minCapacity > currentTags.length) {
            int currentCount = this.zzb;
            int grownCapacity = currentCount + (currentCount / 2);
            if (grownCapacity >= minCapacity) {
                minCapacity = grownCapacity;
            }
            if (minCapacity < 8) {
                minCapacity = 8;
            }
            this.zzc = Arrays.copyOf(currentTags, minCapacity);
            this.zzd = Arrays.copyOf(this.zzd, minCapacity);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && (obj instanceof zzha)) {
            zzha other = (zzha) obj;
            int count = this.zzb;
            if (count == other.zzb) {
                int[] tags = this.zzc;
                int[] otherTags = other.zzc;
                int index = 0;
                while (true) {
                    if (index >= count) {
                        Object[] objects = this.zzd;
                        Object[] otherObjects = other.zzd;
                        int objectCount = this.zzb;
                        for (int i = 0; i < objectCount; i++) {
                            if (!objects[i].equals(otherObjects[i])) {
                                return false;
                            }
                        }
                        return true;
                    } else if (tags[index] != otherTags[index]) {
                        return false;
                    } else {
                        index++;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int countHash = this.zzb + 527;
        int[] tags = this.zzc;
        int objectsHash = 17;
        int tagsHash = 17;
        for (int i = 0; i < this.zzb; i++) {
            tagsHash = (tagsHash * 31) + tags[i];
        }
        int combined = (countHash * 31) + tagsHash;
        Object[] objects = this.zzd;
        int count = this.zzb;
        for (int i = 0; i < count; i++) {
            objectsHash = (objectsHash * 31) + objects[i].hashCode();
        }
        return (combined * 31) + objectsHash;
    }

    /**
     * Appends in place and returns this; merging any empty instance returns at once, even when
     * this one is read-only.
     */
    public final zzha zzb(zzha other) {
        if (other.equals(zza)) {
            return this;
        }
        zze();
        int newCount = this.zzb + other.zzb;
        zzi(newCount);
        System.arraycopy(other.zzc, 0, this.zzc, this.zzb, other.zzb);
        System.arraycopy(other.zzd, 0, this.zzd, this.zzb, other.zzb);
        this.zzb = newCount;
        return this;
    }

    public final void zze() {
        if (!this.zze) {
            throw new UnsupportedOperationException();
        }
    }

    public final void zzf() {
        if (this.zze) {
            this.zze = false;
        }
    }

    /**
     * Hands each entry to zzfz.zzb in insertion order, with its tag shifted right by three bits
     * and written in decimal.
     */
    public final void zzg(StringBuilder sb, int indent) {
        for (int i = 0; i < this.zzb; i++) {
            zzfz.zzb(sb, indent, String.valueOf(this.zzc[i] >>> 3), this.zzd[i]);
        }
    }

    public final void zzh(int tag, Object value) {
        zze();
        zzi(this.zzb + 1);
        int[] tags = this.zzc;
        int index = this.zzb;
        tags[index] = tag;
        this.zzd[index] = value;
        // The count grows only after both slots are written.
        this.zzb = index + 1;
    }
}
