/*
 * Turns a JSON update manifest into an immutable record and compares dotted version strings
 * numerically. The parse method returns null instead of throwing when any field is missing,
 * mistyped or inconsistent. isNewer uses parseVer to turn each dot-separated part into a number
 * before comparing.
 */
package com.norveria;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One parsed, already-validated update manifest. An UpdateMeta instance
 * existing at all means these invariants hold: file == apkName(version),
 * sha256 well-formed, size > 0. parse() never returns a partially-valid
 * instance.
 */
final class UpdateMeta {
    final String version;
    final String file;
    final String sha256;
    final long size;

    UpdateMeta(String version, String file, String sha256, long size) {
        this.version = version;
        this.file = file;
        this.sha256 = sha256;
        this.size = size;
    }

    /** Expected APK file name for the given version. */
    static String apkName(String version) {
        return "DBKOInferno-" + version + ".apk";
    }

    static UpdateMeta parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            Object version = root.opt("version");
            Object file = root.opt("file");
            Object sha256 = root.opt("sha256");
            Object size = root.opt("size");
            // Only Integer or Long values count as a size; a fractional or quoted size becomes 0,
            // which the check below rejects.
            long sizeValue = size instanceof Integer || size instanceof Long ? ((Number) size).longValue() : 0L;
            // Lowercasing before isHex64 lets an uppercase hash pass, and the stored hash is
            // always lowercase.
            String sha256Value = sha256 instanceof String ? ((String) sha256).toLowerCase(Locale.ROOT) : "";
            // Each cast to String is reached only after its instanceof test in the same
            // short-circuit chain, so none can throw.
            if (!(version instanceof String) || ((String) version).isEmpty()
                || !(file instanceof String) || !isSafeName((String) file)
                || !file.equals(apkName((String) version))
                || !isHex64(sha256Value)
                || sizeValue <= 0) {
                return null;
            }
            return new UpdateMeta((String) version, (String) file, sha256Value, sizeValue);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Splits a dotted version into numeric components. Each component takes
     * its leading digits only and stops accumulating before it could overflow.
     */
    static long[] parseVer(String version) {
        // Limit -1 keeps trailing empty parts, so "1.2." gives three components, the last being 0.
        String[] parts = version.split("\\.", -1);
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            long acc = 0L;
            for (int j = 0; j < parts[i].length(); j++) {
                char c = parts[i].charAt(j);
                if (c < '0' || c > '9') {
                    break;
                }
                // Stops before another digit could push the value past Long.MAX_VALUE, keeping
                // what was read so far.
                if (acc > (Long.MAX_VALUE - 9) / 10) {
                    break;
                }
                acc = acc * 10 + (c - '0');
            }
            out[i] = acc;
        }
        return out;
    }

    /**
     * Missing components count as zero, so "1.2" against "1.2.0" returns false, while "1.10"
     * against "1.9" returns true because 10 > 9.
     */
    static boolean isNewer(String remote, String running) {
        long[] a = parseVer(remote);
        long[] b = parseVer(running);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? a[i] : 0;
            long y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    static boolean isSafeName(String name) {
        return !name.isEmpty()
            && !name.equals(".")
            && !name.equals("..")
            && name.indexOf('/') < 0
            && name.indexOf('\\') < 0;
    }

    /**
     * matches needs the whole string to fit, so 63 or 65 characters fail.
     */
    static boolean isHex64(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }
}
