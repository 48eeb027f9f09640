/*
 * The start: runs the app in its host here, Robolectric, against the update server stand-in, and
 * asks for the update as the game engine would. From the project's root:
 *   mvn -q test -Dtest=AppHost -Dapk.dir=<folder> [-Dlang=pl] [-Dbackground=false]
 * It prints what the player sees (dialogs and progress texts), the state file, and the install
 * sessions with the bytes staged in them.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norveria.NorveRia;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private String shown = "";

    @Test
    public void run() throws Exception {
        try (UpdateServer server = new UpdateServer(Path.of(System.getProperty("apk.dir")), 0)) {
            System.setProperty("https.proxyPort", String.valueOf(server.port()));
            NorveRia app = Robolectric.buildActivity(NorveRia.class).setup().get();
            settle(app);
            app.requestUpdate(System.getProperty("lang", "pl"), Boolean.getBoolean("background"));
            settle(app);
            PackageInstaller installer = app.getPackageManager().getPackageInstaller();
            for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
                StagedSession session = Shadow.extract(installer.openSession(info.getSessionId()));
                byte[] bytes = session.staged.toByteArray();
                System.out.println("session " + info.getSessionId() + (session.statusReceiver != null ? " committed: " : " open: ")
                        + bytes.length + " bytes, sha256 "
                        + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
            }
        }
    }

    /** Runs the main looper until what the player sees has not changed for 3 s (2 min at most). */
    private void settle(NorveRia app) throws Exception {
        long changed = System.currentTimeMillis();
        long end = changed + 120_000;
        while (System.currentTimeMillis() - changed < 3000 && System.currentTimeMillis() < end) {
            File state = new File(app.getFilesDir(), "apk-update-state.txt");
            String now = describe(ShadowAlertDialog.getLatestAlertDialog()) + "\nstate file: "
                    + (state.isFile() ? Files.readString(state.toPath()) : "(none)");
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
                changed = System.currentTimeMillis();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String describe(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) return "dialog: (none)";
        StringBuilder text = new StringBuilder("dialog: " + shadowOf(dialog).getTitle());
        if (!TextUtils.isEmpty(shadowOf(dialog).getMessage())) text.append(" | ").append(shadowOf(dialog).getMessage());
        if (shadowOf(dialog).getView() instanceof ViewGroup progress) {
            for (int i = 0; i < progress.getChildCount(); i++) {
                if (progress.getChildAt(i) instanceof TextView line && line.length() > 0) {
                    text.append(" | ").append(line.getText());
                }
            }
        }
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL,
                DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) text.append(" [").append(button.getText()).append("]");
        }
        return text.toString();
    }
}
