/*
 * Checks zzha and zam only through behaviour observable from outside. fields builds a zzha from
 * tag and value pairs, and text prints it at indent 0, so each test compares printed text, object
 * identity, equality or exceptions. The zam test checks that the oldest unused entry is dropped
 * once the cache is full.
 */
package com.google.android.gms.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.internal.auth.zzha;
import com.google.android.gms.internal.base.zam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayServicesTest {

    /**
     * Arguments come in pairs of Integer tag and value, so an odd count fails on the missing
     * value.
     */
    private static zzha fields(Object... tagsAndValues) {
        zzha set = zzha.zzd();
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            set.zzh((Integer) tagsAndValues[i], tagsAndValues[i + 1]);
        }
        return set;
    }

    private static String text(zzha set) {
        StringBuilder sb = new StringBuilder();
        set.zzg(sb, 0);
        return sb.toString();
    }

    @Test
    public void unknownFieldsAddMergeAndPrint() {
        zzha set = fields(8, "a", 16, 2L);
        set.zzh(27, fields(40, 5));
        // Tags 8, 16 and 27 print as 1, 2 and 3; the nested set prints in braces with its fields
        // indented two spaces.
        assertEquals("\n1: a\n2: 2\n3 {\n  5: 5\n}", text(set));

        zzha first = fields(8, "a");
        assertEquals("\n1: a\n2: b", text(zzha.zzc(first, fields(16, "b"))));
        // zzc built the combined set without changing first.
        assertEquals("\n1: a", text(first));
        assertSame(first, first.zzb(set));
        // zzb appends in place and returns the receiver, keeping duplicates, so "1: a" now appears
        // twice.
        assertEquals("\n1: a\n1: a\n2: 2\n3 {\n  5: 5\n}", text(first));
        assertSame(first, first.zzb(zzha.zza()));
        // Merging five fields into four must equal the nine-field set built directly.
        zzha grown = fields(8, 1, 16, 2, 24, 3, 32, 4, 40, 5, 48, 6, 56, 7, 64, 8, 72, 9);
        assertEquals(grown, fields(8, 1, 16, 2, 24, 3, 32, 4).zzb(fields(40, 5, 48, 6, 56, 7, 64, 8, 72, 9)));
    }

    @Test
    public void frozenAndEmptySetsRefuseChanges() {
        zzha set = fields(8, "a");
        // After zzf, both zzh and zzb throw; the set from zza() refuses changes from the start.
        set.zzf();
        assertThrows(UnsupportedOperationException.class, () -> set.zzh(16, "b"));
        assertThrows(UnsupportedOperationException.class, () -> set.zzb(fields(16, "b")));
        assertThrows(UnsupportedOperationException.class, () -> zzha.zza().zzh(8, "a"));
    }

    @Test
    public void equalSetsHaveEqualHashes() {
        assertEquals(fields(8, "a", 16, 1), fields(8, "a", 16, 1));
        assertEquals(fields(8, "a", 16, 1).hashCode(), fields(8, "a", 16, 1).hashCode());
        // Sets differ when a tag, a value or the number of fields differs.
        assertNotEquals(fields(8, "a"), fields(16, "a"));
        assertNotEquals(fields(8, "a"), fields(8, "b"));
        assertNotEquals(fields(8, "a"), fields(8, "a", 16, 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cacheDropsLeastRecentlyUsedEntry() {
        zam cache = new zam();
        for (int i = 0; i < 10; i++) {
            cache.put(i, "v" + i);
        }
        // Reading key 0 makes it the most recently used, so adding an eleventh key evicts key 1
        // and the size stays at 10.
        cache.get(0);
        cache.put(10, "v10");
        assertEquals(10, cache.size());
        assertNull(cache.get(1));
        assertEquals("v0", cache.get(0));
        assertEquals("v10", cache.get(10));
    }
}
