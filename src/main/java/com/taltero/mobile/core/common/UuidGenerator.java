/*
 * Builds name-based UUIDs from a 64-byte seed that mixes a prefix, the current time, part of the
 * device model and random bytes.
 */
package com.taltero.mobile.core.common;

import android.os.Build;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

public abstract class UuidGenerator
{

    public UuidGenerator()
    {
    }

    public static UUID newAtidUuid(int i)
    {
        return newUuid("ATID", i);
    }

    // 64-byte seed: prefix, current time, up to i bytes of the device model, random fill.
    public static UUID newUuid(String s, int i)
    {
        // The prefix, 8 time bytes and i model bytes must fit in 64, or a copy or the random array
        // allocation throws. Example: a 4-byte prefix, a 7-byte model and i = 20 give i = 7 and 45
        // random bytes.
        byte abyte0[] = new byte[64];
        byte abyte1[] = s.getBytes();
        System.arraycopy(abyte1, 0, abyte0, 0, abyte1.length);
        int k = abyte1.length;
        long l = System.currentTimeMillis();
        // ByteBuffer writes the time big-endian.
        System.arraycopy(ByteBuffer.allocate(8).putLong(l).array(), 0, abyte0, k, 8);
        k += 8;
        byte abyte2[] = Build.MODEL.getBytes();
        int j = abyte2.length;
        if(i >= j)
        {
            i = j;
        }
        System.arraycopy(abyte2, 0, abyte0, k, i);
        j = (64 - abyte1.length) - 8 - i;
        SecureRandom securerandom = new SecureRandom();
        byte abyte3[] = new byte[j];
        securerandom.nextBytes(abyte3);
        System.arraycopy(abyte3, 0, abyte0, k + i, j);
        // nameUUIDFromBytes hashes the seed with MD5 into a version 3 UUID.
        return UUID.nameUUIDFromBytes(abyte0);
    }
}
