/*
 * Stand-in for the device's install session under Robolectric (the host here): Robolectric's own
 * session drops the bytes written to it, this one keeps them, so that the committed APK can be
 * read back, and keeps the status receiver that the system installer answers. Registered in src/test/resources/robolectric.properties.
 */
package stubs;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class StagedSession extends ShadowPackageInstaller.ShadowSession {

    /** The bytes staged in this session. */
    public final ByteArrayOutputStream staged = new ByteArrayOutputStream();
    /** Where the installer's answers go, once committed. */
    public IntentSender statusReceiver;
    /** The session committed last, set once its commit is done. */
    public static volatile StagedSession lastCommitted;

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        return staged;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        super.commit(statusReceiver);
        this.statusReceiver = statusReceiver;
        lastCommitted = this;
    }
}
