/*
 * Decrypts a hex string with XXTEA and returns the plaintext as a String. decryptHex turns hex
 * digit pairs into bytes, packs them and the key into little-endian words with toIntArray, runs
 * the rounds in place, then reads the plaintext length from the last decrypted word and unpacks
 * that many bytes.
 */
package app.util;

public class XxteaCipher {

    /**
     * Packs bytes four per word, lowest byte first, into ceil(length / 4) words, plus a trailing
     * byte-count word when includeLength is set; {1,2,3,4,5} gives 0x04030201, 0x00000005. A
     * passed-in array is ORed into, so it must start zeroed.
     */
    public static int[] toIntArray(byte[] data, boolean includeLength, int[] result) {
        int n;
        if ((data.length & 3) == 0) {
            n = data.length >>> 2;
        } else {
            n = (data.length >>> 2) + 1;
        }
        if (includeLength) {
            if (result == null) {
                result = new int[(n + 1)];
            }
            result[n] = data.length;
        } else if (result == null) {
            result = new int[n];
        }
        int n2 = data.length;
        for (int i = 0; i < n2; i++) {
            int n3 = i >>> 2;
            result[n3] = result[n3] | ((data[i] & 255) << ((i & 3) << 3));
        }
        return result;
    }

    public static String decryptHex(String data, String key) {
        byte[] result;
        byte[] over = null;
        try {
            // An odd trailing hex digit is dropped, and any invalid pair makes result null.
            result = new byte[(data.length() >> 1)];
            for (int i = 0; i < result.length; i++) {
                result[i] = (byte) ((Integer.parseInt(data.substring(i * 2, (i * 2) + 2), 16)) & 255);
            }
        } catch (Exception e) {
            result = null;
        }
        byte[] keyBytes;
        if ("".equals(key) || key == null) {
            keyBytes = null;
        } else {
            keyBytes = key.getBytes();
        }
        if (result != null && result.length != 0) {
            byte[] key2;
            int[] v = toIntArray(result, false, null);
            int lv = v.length - 1;
            if (keyBytes == null) {
                key2 = null;
            } else {
                key2 = keyBytes;
            }
            int[] k = toIntArray(key2, false, null);
            if (lv >= 1) {
                // Keys under 16 bytes are zero-padded to four words; the index (p & 3) ^ e3 only
                // ever reaches k[0] to k[3].
                if (k.length < 4) {
                    int[] key3 = new int[4];
                    System.arraycopy(k, 0, key3, 0, k.length);
                    k = key3;
                }
                int z = v[lv];
                int y = v[0];
                // XXTEA decryption rounds, walking the words from last to first
                for (int sum = ((((52 / (lv + 1)) + 6) * -1640531527)); sum != 0; sum += 1640531527) {
                    int e3 = (sum >>> 2) & 3;
                    int p = lv;
                    while (p > 0) {
                        z = v[p - 1];
                        y = v[p] - (((y ^ sum) + (k[(p & 3) ^ e3] ^ z)) ^ (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))));
                        v[p] = y;
                        p--;
                    }
                    z = v[lv];
                    y = v[0] - ((((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((y ^ sum) + (k[(p & 3) ^ e3] ^ z)));
                    v[0] = y;
                }
            }
            byte[] resultOver = null;
            int m = v.length << 2;
            int n = v[v.length - 1];
            // Unpacks only when the stored byte count fits in the decrypted words.
            if (n <= m) {
                resultOver = new byte[n];
                for (int i2 = 0; i2 < n; i2++) {
                    resultOver[i2] = (byte) ((v[i2 >>> 2] >>> ((i2 & 3) << 3)) & 255);
                }
            }
            over = resultOver;
        } else {
            over = result;
        }
        return new String(over);
    }
}
