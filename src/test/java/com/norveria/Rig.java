package com.norveria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StagedSession;
import stubs.UpdateServer;

/** The app as the engine starts it, against the update server stand-in on a temp folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class Rig {

    static final String NEXT = "3.2.2233";

    Path folder;
    UpdateServer server;
    ActivityController<NorveRia> controller;
    NorveRia app;

    @Before
    public void serve() throws Exception {
        folder = Files.createTempDirectory("apks");
        server = new UpdateServer(folder, 0);
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        StagedSession.lastCommitted = null;
    }

    @After
    public void stop() throws Exception {
        if (controller != null && !app.isDestroyed()) controller.destroy();
        server.close();
    }

    /** Puts an APK of {@code size} random bytes for the version in the server's folder. */
    byte[] putApk(String version, int size) throws Exception {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        Files.write(folder.resolve(UpdateMeta.apkName(version)), bytes);
        return bytes;
    }

    /** Starts the activity and waits for the first check to answer. */
    void start() {
        controller = Robolectric.buildActivity(NorveRia.class).setup();
        app = controller.get();
        waitFor(() -> !"CHECKING;3.2.2232".equals(state()));
    }

    String state() {
        try {
            File file = new File(app.getFilesDir(), "apk-update-state.txt");
            return file.isFile() ? Files.readString(file.toPath()) : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    File updateDir() {
        return new File(app.getNoBackupFilesDir(), "update");
    }

    /** The update dialog on screen, or null. */
    AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the install session's commit and returns the bytes staged in it. */
    byte[] committed() {
        waitFor(() -> StagedSession.lastCommitted != null);
        return StagedSession.lastCommitted.staged.toByteArray();
    }

    /** The system installer's answer to the committed session, with the extras it adds. */
    void answer(int status, Intent confirm) throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        int id = installer.getMySessions().get(0).getSessionId();
        Intent extras = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        StagedSession.lastCommitted.statusReceiver.sendIntent(app, 0, extras, null, null);
        StagedSession.lastCommitted = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    static void assertGone(File file) {
        assertFalse(file + " should be gone", file.exists());
    }
}
