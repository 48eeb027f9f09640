/*
 * Follows a requested update from the dialog through download, SHA-256 check and install-session
 * commit to the installer's answer. It uses the requests the server logged and the bytes
 * StagedSession captured. It covers resuming a partial file with Range, one more download after a
 * hash mismatch, reuse of a verified APK already on disk, the error dialog's buttons and the
 * silent background download. fileRequests() counts only downloads of NEXT's APK, so manifest
 * checks never change it.
 */
package com.norveria;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 4 to 7: the update on request, the download rules, the background update, the error dialog. */
public class UpdateFlowTest extends Rig {

    /**
     * The server logs the request line and appends " Range: …" only when the header is present, so
     * startsWith counts whole and ranged downloads alike.
     */
    private static final String FILE_REQUEST = "GET /client/files/" + UpdateMeta.apkName(NEXT) + " HTTP/1.1";

    private long fileRequests() {
        return server.requests.stream().filter(r -> r.startsWith(FILE_REQUEST)).count();
    }

    @Test
    public void updateDownloadsVerifiesCommitsAndFollowsTheInstaller() throws Exception {
        byte[] apk = putApk(NEXT, 300_000);
        start();

        app.requestUpdate("en", false);
        assertEquals("Update " + NEXT, shadowOf(dialog()).getTitle());
        assertArrayEquals(apk, committed());
        assertEquals("WORKING;" + NEXT, state());

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The installer is expected to start the confirm intent as an activity and to leave the
        // state at AWAITING_USER.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, confirm);
        assertEquals("AWAITING_USER;" + NEXT, state());
        assertEquals(confirm, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void userAbortOffersAgainAndFailuresShowTheirTexts() throws Exception {
        putApk(NEXT, 300_000);
        start();
        app.requestUpdate("en", false);
        committed();
        // A user abort goes back to the offer with no dialog, unlike the failures below.
        answer(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        assertEquals("OFFERED;" + NEXT, state());
        assertNull(dialog());

        // Each failure status is paired with the exact message the error dialog should show.
        List<Object[]> failures = Arrays.asList(
                new Object[] {PackageInstaller.STATUS_FAILURE_STORAGE, "Not enough free space. 1 MB is needed."},
                new Object[] {PackageInstaller.STATUS_FAILURE_CONFLICT, "The update does not match the installed version. Uninstall the game and install it again."},
                new Object[] {PackageInstaller.STATUS_FAILURE, "The update could not be installed."},
                new Object[] {PackageInstaller.STATUS_FAILURE_INVALID, "The downloaded update file is corrupt."});
        // Each pass asks again and commits again; the fileRequests() check after the loop shows
        // that all of these reused the one download.
        for (Object[] failure : failures) {
            app.requestUpdate("en", false);
            committed();
            answer((Integer) failure[0], null);
            assertEquals("ERROR;" + NEXT, state());
            assertEquals(failure[1], message());
        }
        // an invalid APK is not reused: it is deleted, and the next attempt downloads again
        waitFor(() -> !new File(updateDir(), UpdateMeta.apkName(NEXT)).exists());
        assertEquals(1, fileRequests());
        // After STATUS_FAILURE_INVALID the file is gone, so this request must fetch it again,
        // which is the second download.
        app.requestUpdate("en", false);
        committed();
        assertEquals(2, fileRequests());
    }

    @Test
    public void partialDownloadIsResumedWithARange() throws Exception {
        byte[] apk = putApk(NEXT, 300_000);
        start();
        File part = new File(updateDir(), UpdateMeta.apkName(NEXT) + ".part");
        part.getParentFile().mkdirs();
        // The first 100,000 bytes are staged as a .part, as if an earlier download had been cut
        // off.
        Files.write(part.toPath(), Arrays.copyOf(apk, 100_000));

        app.requestUpdate("pl", false);

        assertArrayEquals(apk, committed());
        // Resuming must ask only for the rest, with "bytes=100000-", in a single request, and the
        // joined file must still equal the whole APK.
        assertTrue(server.requests.contains(FILE_REQUEST + " Range: bytes=100000-"));
        assertEquals(1, fileRequests());
    }

    @Test
    public void hashMismatchIsDownloadedOnceMoreThenCorrupt() throws Exception {
        byte[] apk = putApk(NEXT, 300_000);
        start();
        // Changing one byte of the served file after the check makes every download disagree with
        // the hash from the manifest read at start.
        apk[0]++;
        Files.write(folder.resolve(UpdateMeta.apkName(NEXT)), apk);

        app.requestUpdate("en", false);

        waitFor(() -> ("ERROR;" + NEXT).equals(state()));
        assertEquals("The downloaded update file is corrupt.", message());
        // Two downloads, the first and one more, then the corrupt-file error, with the .part
        // removed.
        assertEquals(2, fileRequests());
        assertGone(new File(updateDir(), UpdateMeta.apkName(NEXT) + ".part"));
    }

    @Test
    public void verifiedApkOnDiskIsReusedWithoutDownloading() throws Exception {
        byte[] apk = putApk(NEXT, 300_000);
        start();
        updateDir().mkdirs();
        // A correct APK that is already in the staging folder should be verified and committed
        // with no download at all.
        Files.write(new File(updateDir(), UpdateMeta.apkName(NEXT)).toPath(), apk);

        app.requestUpdate("pl", false);

        assertArrayEquals(apk, committed());
        assertEquals(0, fileRequests());
    }

    @Test
    public void missingServerFileEndsInTheErrorDialogWhoseButtonsWork() throws Exception {
        byte[] apk = putApk(NEXT, 300_000);
        start();
        Files.delete(folder.resolve(UpdateMeta.apkName(NEXT)));

        app.requestUpdate("en", false);
        waitFor(() -> ("ERROR;" + NEXT).equals(state()));
        assertEquals("The server does not offer the update file. Please try again later.", message());
        assertEquals(1, fileRequests()); // a 4xx is not retried

        // The neutral button opens the browser at the installer page.
        click(BUTTON_NEUTRAL);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://api.client-updates.example/installer?os=android", browser.getDataString());

        // With the file restored, Retry runs a full check again: the test expects two manifest
        // requests in all, the one from start() and this one.
        Files.write(folder.resolve(UpdateMeta.apkName(NEXT)), apk);
        click(BUTTON_POSITIVE); // Retry checks again, then downloads
        assertArrayEquals(apk, committed());
        assertEquals(2, server.requests.stream().filter(r -> r.contains("meta=1")).count());
    }

    @Test
    public void backgroundDownloadIsSilentThenAsksInstallOrLater() throws Exception {
        byte[] apk = putApk(NEXT, 300_000);
        start();

        // In the background no dialog shows during the download; the dialog appears only once the
        // file is ready.
        app.requestUpdate("en", true);
        assertNull(dialog());
        waitFor(() -> dialog() != null);
        assertEquals("The update has been downloaded. Install it now?", message());
        assertEquals("Later", dialog().getButton(BUTTON_NEGATIVE).getText().toString());

        // "Later" returns to the offer and keeps the downloaded APK on disk.
        click(BUTTON_NEGATIVE);
        assertEquals("OFFERED;" + NEXT, state());
        assertTrue(new File(updateDir(), UpdateMeta.apkName(NEXT)).exists());

        // The second background request finds the kept APK and asks at once, so the download count
        // stays at 1.
        app.requestUpdate("en", true);
        waitFor(() -> dialog() != null);
        click(BUTTON_POSITIVE);
        assertArrayEquals(apk, committed());
        assertEquals(1, fileRequests());
    }
}
