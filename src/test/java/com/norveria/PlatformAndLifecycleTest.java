/*
 * Runs the activity under Robolectric against the local HTTPS server that Rig sets up. It checks
 * how the updater handles the unknown-sources setting on an old SDK, the language of its dialogs,
 * pause, resume and destroy, and an installer that leaves without answering. Results are read from
 * the state file, the dialog on screen, the intents the activity started and the requests the
 * server logged. Each test calls start() first, so the first check has already answered before the
 * engine's request.
 */
package com.norveria;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StagedSession;

/** Jobs 8 to 10: unknown sources, the dialog languages, the lifecycle. */
public class PlatformAndLifecycleTest extends Rig {

    @Test
    public void unknownSourcesBelowSdk26AsksForSettingsAndRestartsOnReturn() throws Exception {
        putApk(NEXT, 300_000);
        // SDK_INT is a static field that every later test in the process also sees, so the old
        // value is kept here and put back in finally.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            // With SDK 25 and the global setting at 0, the request is expected to stop in
            // UNKNOWN_SOURCES rather than commit an install session.
            Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
            start();
            app.requestUpdate("en", false);
            waitFor(() -> ("UNKNOWN_SOURCES;" + NEXT).equals(state()));
            assertEquals("To install the update, allow installing apps from unknown sources in the security"
                    + " settings, then return to the game.", message());

            // The positive button should open the security settings screen, and the dialog should
            // stay up while the player is away.
            click(BUTTON_POSITIVE);
            assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
            assertNotNull(dialog());

            // Turning the setting on and then pausing and resuming, as when the player returns
            // from settings, should restart the work in WORKING with no new request from the
            // engine.
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
            controller.pause().resume();
            assertEquals("WORKING;" + NEXT, state());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void dialogsSpeakTheRequestedLanguageAndPolishOtherwise() throws Exception {
        putApk(NEXT, 300_000);
        start();
        // Deleting the APK after the check has offered it makes the download answer 404, which
        // ends in ERROR while the updater still knows the version.
        Files.delete(folder.resolve(UpdateMeta.apkName(NEXT)));
        app.requestUpdate("pl", false);
        waitFor(() -> ("ERROR;" + NEXT).equals(state()));
        // From here every connection is refused, so each request in the loop ends in the
        // connection-error text instead of a download.
        server.close(); // each retry's check fails now

        // Each row holds a language code, then the expected title, status line and start of the
        // error message; "de" expects the Polish texts, which are used for a language that has
        // none of its own.
        String[][] texts = {
            {"en", "Update " + NEXT, "Checking for updates…", "Could not reach the update server."},
            {"es", "Actualización " + NEXT, "Buscando actualizaciones…", "No se pudo conectar con el servidor"},
            {"pt", "Atualização " + NEXT, "Verificando atualizações…", "Não foi possível conectar ao servidor"},
            {"de", "Aktualizacja " + NEXT, "Sprawdzanie dostępności aktualizacji…", "Brak połączenia z serwerem"},
        };
        for (String[] t : texts) {
            app.requestUpdate(t[0], false);
            assertEquals(t[1], shadowOf(dialog()).getTitle());
            // The status line is the first child of the dialog's custom view, which is shown while
            // checking.
            TextView status = (TextView) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
            assertEquals(t[2], status.getText().toString());
            // The error arrives only after the failed check, so the test waits for it; the next
            // line shows that the title stays in the same language.
            waitFor(() -> message().startsWith(t[3]));
            assertEquals(t[1], shadowOf(dialog()).getTitle());
        }
    }

    @Test
    public void pauseStopsThePeriodicCheck() throws Exception {
        start();
        controller.pause();
        // Eleven minutes span two of the five-minute periodic checks, so a check still scheduled
        // while paused would raise the count above the one request from start().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertEquals(1, server.requests.size());
        // Resuming is expected to check again at once, which makes the second request.
        controller.resume();
        waitFor(() -> server.requests.size() == 2);
    }

    @Test
    public void destroyCancelsARunningDownload() throws Exception {
        putApk(NEXT, 300_000);
        start();
        // This socket accepts but never answers, with a backlog of 1 on loopback. Once the proxy
        // port points here, the download's CONNECT lands on it and hangs.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            silent.setSoTimeout(10_000);
            app.requestUpdate("pl", false);
            // The download is blocked in its connection when the activity is destroyed.
            try (Socket download = silent.accept()) {
                controller.pause().stop().destroy();
                download.setSoTimeout(5_000);
                InputStream in = download.getInputStream();
                // Reading to end of stream shows that the updater closed the connection; if it did
                // not, the 5 s timeout throws and the test fails.
                while (in.read() != -1) {
                    // the CONNECT request, until the updater closes the connection
                }
            }
            // 1.5 s with no new connection counts as no retry after destroy.
            silent.setSoTimeout(1_500);
            try {
                silent.accept().close();
                throw new AssertionError("retried after destroy");
            } catch (SocketTimeoutException expected) {
                // no further attempt
            }
        }
        // Nothing may have been committed, so the cancelled download never reached an install
        // session.
        assertNull(StagedSession.lastCommitted);
    }

    @Test
    public void installerThatLeftWithoutAResultIsOfferedAgain() throws Exception {
        putApk(NEXT, 300_000);
        start();
        app.requestUpdate("pl", false);
        committed();
        // PENDING_USER_ACTION, together with the confirm intent, hands the install over to the
        // system UI.
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        assertEquals("AWAITING_USER;" + NEXT, state());

        // Pausing and resuming stands for coming back from the installer without a result.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("AWAITING_USER;" + NEXT, state()); // the session is still there: wait for it
        // Another 31 s, 61 s after the resume in all, is expected to give up waiting: the update
        // is offered again, silently.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("OFFERED;" + NEXT, state());
        assertNull(dialog());
    }
}
