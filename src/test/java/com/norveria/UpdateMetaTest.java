/*
 * Unit tests of UpdateMeta's static rules, without an activity or a server. parse must return null
 * for any malformed manifest and lower-case the digest. isNewer compares dotted versions
 * numerically, part by part, and parseVer turns a version into an array of longs.
 */
package com.norveria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The manifest's validation and the version rules. */
public class UpdateMetaTest {

    /**
     * 64 hex digits in mixed case, used to check that parse lower-cases them.
     */
    private static final String SHA = "ABCDEF0123456789abcdef0123456789abcdef0123456789abcdef0123456789";

    /**
     * Values are inserted as given, so callers add the JSON quotes themselves; this lets a case
     * pass a number where a string belongs.
     */
    private static String json(String version, String file, String sha256, String size) {
        return "{\"version\":" + version + ",\"file\":" + file + ",\"sha256\":" + sha256 + ",\"size\":" + size + "}";
    }

    @Test
    public void parseAcceptsAValidManifestWithUppercaseHex() {
        UpdateMeta meta = UpdateMeta.parse(json("\"3.2.2233\"", "\"DBKOInferno-3.2.2233.apk\"", "\"" + SHA + "\"", "41943040"));
        assertEquals("3.2.2233", meta.version);
        assertEquals("DBKOInferno-3.2.2233.apk", meta.file);
        assertEquals(SHA.toLowerCase(), meta.sha256);
        assertEquals(41943040L, meta.size);
        // 5,000,000,000 is beyond the int range and must still be parsed as the long size.
        assertEquals(5_000_000_000L, UpdateMeta.parse(json("\"3\"", "\"DBKOInferno-3.apk\"", "\"" + SHA + "\"", "5000000000")).size);
    }

    @Test
    public void parseRejectsEveryBrokenField() {
        String sha = "\"" + SHA + "\"";
        // The cases, in order: null, text that is not JSON, an empty version, an unquoted version,
        // a file name of another version, a slash in the version, a short digest, a numeric
        // digest, a fractional size, a quoted size and a size of zero.
        String[] broken = {
            null,
            "not json",
            json("\"\"", "\"DBKOInferno-.apk\"", sha, "10"),
            json("3", "\"DBKOInferno-3.apk\"", sha, "10"),
            json("\"3.2.2233\"", "\"DBKOInferno-3.2.2234.apk\"", sha, "10"),
            json("\"a/3\"", "\"DBKOInferno-a/3.apk\"", sha, "10"),
            json("\"3.2.2233\"", "\"DBKOInferno-3.2.2233.apk\"", "\"abc\"", "10"),
            json("\"3.2.2233\"", "\"DBKOInferno-3.2.2233.apk\"", "12", "10"),
            json("\"3.2.2233\"", "\"DBKOInferno-3.2.2233.apk\"", sha, "10.5"),
            json("\"3.2.2233\"", "\"DBKOInferno-3.2.2233.apk\"", sha, "\"10\""),
            json("\"3.2.2233\"", "\"DBKOInferno-3.2.2233.apk\"", sha, "0"),
        };
        for (String manifest : broken) {
            assertNull(manifest, UpdateMeta.parse(manifest));
        }
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(UpdateMeta.isNewer("3.2.2233", "3.2.2232"));
        assertFalse(UpdateMeta.isNewer("3.2.2232", "3.2.2233"));
        assertTrue(UpdateMeta.isNewer("3.10", "3.9"));
        // A missing part counts as 0, so "1.2" equals "1.2.0" and is not newer.
        assertFalse(UpdateMeta.isNewer("1.2", "1.2.0"));
        assertTrue(UpdateMeta.isNewer("1.2.1", "1.2"));
    }

    @Test
    public void parseVerTakesLeadingDigitsAndNeverOverflows() {
        // A trailing dot adds a part of 0, and only the leading digits of a part count, so "rc.7b"
        // gives 0 and 7.
        assertArrayEquals(new long[] {1, 2, 0}, UpdateMeta.parseVer("1.2."));
        assertArrayEquals(new long[] {0, 7}, UpdateMeta.parseVer("rc.7b"));
        // 23 nines are capped at eighteen nines instead of overflowing a long.
        assertEquals(999_999_999_999_999_999L, UpdateMeta.parseVer("99999999999999999999999")[0]);
    }
}
