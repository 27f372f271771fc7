/*
 * XORs data in place with SHA-256 blocks of the key digest, role bytes and an 8-byte block
 * counter, so running it twice with the same key and role restores the input.
 */
package org.zaldeno.narration;

import java.io.IOException;
import java.security.MessageDigest;

/** SHA-256 counter-mode keystream XOR, applied in place. */
public final class WireCipher {
    private WireCipher() {}
    public static void decode(byte[] data, String key, String role) throws Exception {
        if (key == null) throw new IOException("Installation required");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] keyDigest = digest.digest(key.getBytes("UTF-8"));
        byte[] roleBytes = role.getBytes("UTF-8");
        byte[] seed = new byte[keyDigest.length + roleBytes.length + 8];
        System.arraycopy(keyDigest, 0, seed, 0, keyDigest.length);
        System.arraycopy(roleBytes, 0, seed, keyDigest.length, roleBytes.length);
        // Block n covers bytes 32n to 32n+31, so 70 bytes use blocks 0, 1 and 2, and only 6 bytes
        // of the last block.
        for (long block = 0; block * 32 < data.length; block++) {
            long counter = block;
            // Writes the counter low byte first into the last eight seed bytes, replacing the
            // previous block's counter.
            for (int i = 0; i < 8; i++) { seed[keyDigest.length + roleBytes.length + i] = (byte) counter; counter >>>= 8; }
            byte[] stream = digest.digest(seed);
            int base = (int) (block * 32);
            for (int i = 0; i < stream.length && base + i < data.length; i++) data[base + i] ^= stream[i];
        }
    }
}
