/*
 * Helpers for the provider and its disk cache: failure values for caught throwables, SHA-256 hex
 * digests, the identity generation key, and reading back a cache file written by
 * DiskCache.write (gzip: magic int, state, entry count, then key, has-value flag and value).
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import kotlin.ResultKt;

public final class CompatHelper {
    private CompatHelper() {
    }

    /** Wraps a caught throwable into a failed result value, as runCatching does. */
    public static Object toFailure(Throwable thrown) {
        return ResultKt.createFailure(thrown);
    }

    public static Object failure(Throwable thrown) {
        return toFailure(thrown);
    }

    public static String digestHex(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One key over everything that makes a discovery result stale when it changes. */
    public static String generationKey(String contract, String fingerprint, long versionCode, long lastUpdate, String signatureSha256, List stamps) {
        StringBuilder key = new StringBuilder(contract).append('\n').append(fingerprint).append('\n')
                .append(versionCode).append('\n').append(lastUpdate).append('\n').append(signatureSha256);
        for (Object stamp : stamps) {
            key.append('\n').append(stamp);
        }
        return digestHex(key.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The attempt count stored with an interrupted result, 0 when absent or not a number. */
    public static int getAttemptCount(CacheResult result) {
        try {
            return Integer.parseInt((String) result.bindings.get("__attempts"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static CacheResult decodeStateBundle(byte[] bytes) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            if (in.readInt() != 1330988081) {
                throw new IOException("Unknown cache format");
            }
            String state = in.readUTF();
            int size = in.readInt();
            if (size < 0 || size > 40000) {
                throw new IOException("Bad entry count");
            }
            Map<String, String> bindings = new LinkedHashMap<>();
            for (int i = 0; i < size; i++) {
                String key = in.readUTF();
                bindings.put(key, in.readBoolean() ? in.readUTF() : null);
            }
            return new CacheResult(state, bindings);
        }
    }
}
