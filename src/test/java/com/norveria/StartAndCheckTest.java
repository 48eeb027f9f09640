/*
 * Checks what the activity does at start before the engine asks for anything. It compares the
 * stored version marker with the version the marker gets, 3.2.2232, and deletes legacy data and
 * staged files when they differ. It also clears the state when the server has nothing newer,
 * retries a failed check, and carries over a state file left by an earlier process. Files are
 * written through the application context before start() or create(), so onCreate finds them in
 * place.
 */
package com.norveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 3: the start, the update check and the offer carried over from a previous process. */
public class StartAndCheckTest extends Rig {

    /**
     * The application context resolves the same files and no-backup folders that the activity will
     * use, even before the activity exists.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private static File write(File dir, String name, String text) throws Exception {
        File file = new File(dir, name);
        // Names such as "update/…" need their parent folder created first.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    public void startWithAnotherVersionRemovesLegacyDataAndStagedFilesThenChecks() throws Exception {
        // A marker for 3.2.2231 differs from 3.2.2232, so the start should rewrite it, delete
        // data.zip and the staged .part, and then offer 3.2.2233.
        write(context.getFilesDir(), "apk-version.txt", "3.2.2231");
        File legacy = write(context.getFilesDir(), "data.zip", "x");
        File staged = write(context.getNoBackupFilesDir(), "update/DBKOInferno-3.2.2231.apk.part", "x");
        putApk(NEXT, 1000);

        start();

        assertEquals("3.2.2232", Files.readString(new File(app.getFilesDir(), "apk-version.txt").toPath()));
        assertGone(legacy);
        assertGone(staged);
        assertEquals("OFFERED;" + NEXT, state());
    }

    @Test
    public void startWithTheSameVersionKeepsTheFiles() throws Exception {
        // With the marker equal to the running version, neither file is touched.
        write(context.getFilesDir(), "apk-version.txt", "3.2.2232");
        File legacy = write(context.getFilesDir(), "data.zip", "x");
        File staged = write(context.getNoBackupFilesDir(), "update/DBKOInferno-3.2.2233.apk.part", "x");
        putApk(NEXT, 1000);

        start();

        assertTrue(legacy.exists());
        assertTrue(staged.exists());
    }

    @Test
    public void upToDateClearsTheStateAndTheStagingFolder() throws Exception {
        write(context.getFilesDir(), "apk-version.txt", "3.2.2232");
        File staged = write(context.getNoBackupFilesDir(), "update/DBKOInferno-3.2.2233.apk", "x");
        // The newest file on the server is the running version itself, so the check leaves no
        // state and the staging folder is emptied.
        putApk("3.2.2232", 1000);

        start();

        assertNull(state());
        assertGone(staged);
    }

    @Test
    public void failedCheckIsRetriedAfterAMinuteAndRegularlyEveryFiveMinutes() throws Exception {
        // An empty file makes the manifest report size 0, which UpdateMeta.parse rejects, so the
        // first check fails without writing a state.
        Files.write(folder.resolve(UpdateMeta.apkName(NEXT)), new byte[0]); // manifest with size 0
        start();
        assertNull(state());
        assertEquals(1, server.requests.size());

        putApk(NEXT, 1000);
        // At 59 s there is still no retry; the one further second brings the one-minute retry,
        // which now finds the real APK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, server.requests.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> ("OFFERED;" + NEXT).equals(state()));

        // Five more minutes bring the periodic check, the third request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        waitFor(() -> server.requests.size() == 3);
    }

    @Test
    public void offerFromThePreviousProcessIsCarriedOver() throws Exception {
        // Each pair is a state file left by an earlier process and the state expected right after
        // create(). An ERROR for a version newer than 3.2.2232 becomes an offer. A leftover
        // CHECKING, or an offer of the running version itself, becomes CHECKING of 3.2.2232.
        String[][] cases = {
            {"ERROR;3.2.2240", "OFFERED;3.2.2240"},
            {"CHECKING;3.2.2240", "CHECKING;3.2.2232"},
            {"OFFERED;3.2.2232", "CHECKING;3.2.2232"},
        };
        for (String[] c : cases) {
            write(context.getFilesDir(), "apk-update-state.txt", c[0]);
            controller = Robolectric.buildActivity(NorveRia.class).create();
            app = controller.get();
            assertEquals(c[0], c[1], state());
            // Destroying before the next case lets each pass build a fresh activity over the state
            // file just rewritten.
            controller.destroy();
        }
    }
}
