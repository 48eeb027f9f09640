/*
 * Keeps the Android client current by polling a fixed HTTPS server for version metadata,
 * downloading a newer APK on request into a no-backup staging directory, checking its size and
 * SHA-256, and committing it to a PackageInstaller session. UI-thread entry points drive a State
 * machine: lifecycle callbacks, request(), dialog buttons and the install-status receiver. A
 * single-thread executor does the network, disk and session work and posts results back only while
 * the flow is still WORKING. Every transition goes through setState(), which mirrors the state and
 * offered version into a small file so a later process can offer the same update again. The
 * activity must call onCreate() before the other lifecycle methods. onDestroy() cancels work
 * through a flag, an executor shutdown and a disconnect of the open connection.
 */
package com.norveria;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Self-update for the Android client: checks the server for a newer APK, downloads it
 * (resumable, SHA-256 verified) and installs it through a PackageInstaller session.
 */
final class ApkUpdater {

    static final String TAG = "NorveRia.Update";

    /** Records the APK version the local files were prepared for. */
    private static final String MARKER_NAME = "apk-version.txt";

    /**
     * Name of the staging subdirectory under the no-backup files dir; see updateDir().
     */
    private static final String UPDATE_DIR = "update";

    /** Last update state and version ("STATE;version"), carried over into the next process. */
    private static final String STATE_NAME = "apk-update-state.txt";

    /** State name written while the first check of a process is running. */
    private static final String CHECKING = "CHECKING";

    /** The APK version of this build. */
    private static final String CURRENT_VERSION = BuildConfig.VERSION_NAME;

    /** Free space required before a download, as a multiple of the APK size. */
    private static final double SPACE_FACTOR = 2.5;

    /** Minimum time between two automatic checks. */
    private static final long CHECK_INTERVAL_MS = 5 * 60_000L;
    /**
     * After a failed check, lastCheckMs is backdated so the next automatic check may run after
     * this delay instead of the full CHECK_INTERVAL_MS.
     */
    private static final long FAILURE_RETRY_MS = 60_000L;
    /**
     * Extra attempts after the first, so obtainApk() tries a download at most RETRIES + 1 = 4
     * times.
     */
    private static final int RETRIES = 3;
    /**
     * Backoff doubles per failed attempt: 500, 1000 and 2000 ms after attempts 0, 1 and 2; no
     * sleep follows the last attempt.
     */
    private static final long BACKOFF_BASE_MS = 500L;
    /**
     * Connect timeout for APK downloads only; metadata fetches use META_TIMEOUT_MS.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    /**
     * Bounds each blocking read, not the whole download, so a slow but steady transfer never times
     * out.
     */
    private static final int READ_TIMEOUT_MS = 60_000;
    /**
     * Used for both connect and read on the metadata request, whose body is small.
     */
    private static final int META_TIMEOUT_MS = 5_000;
    /**
     * Progress posts to the UI are throttled to one per 200 ms; the final count is always posted
     * after the read loop.
     */
    private static final long PROGRESS_INTERVAL_MS = 200L;

    /** Delay between checks whether the system installer is still pending. */
    private static final long REOFFER_DELAY_MS = 1500L;
    /** Upper bound for waiting on the system installer before offering the update again. */
    private static final long REOFFER_TIMEOUT_MS = 60_000L;

    /**
     * Extra key for the per-attempt nonce carried in the status PendingIntent and compared in
     * onInstallStatus().
     */
    private static final String EXTRA_NONCE = "com.norveria.INSTALL_NONCE";

    /** Fallback user-facing language. */
    private static final String DEFAULT_LANG = "pl";

    private static final long MB = 1024 * 1024L;

    // STATE

    private enum State {
        /** No update known. */
        IDLE,
        /** A newer version is known; waiting for the user's request. */
        OFFERED,
        /** Downloading/installing. */
        WORKING,
        /** The system installer confirmation is pending. */
        AWAITING_USER,
        /** Waiting for the user to allow installs from unknown sources. */
        UNKNOWN_SOURCES,
        /** The last attempt failed. */
        ERROR
    }

    // FIELDS

    private final NorveRia activity;
    /**
     * Application context for files, resources, the package manager and the PendingIntent; the
     * activity is used only for dialogs, the receiver and starting activities.
     */
    private final Context app;
    private final String baseUrl;
    /**
     * Broadcast action made unique by the package name; both the PendingIntent and the receiver
     * filter use it.
     */
    private final String installAction;

    /**
     * Main-looper handler through which all worker results reach the UI thread; onDestroy() clears
     * every callback on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread only, so checks, downloads, session commits and cleanups run strictly one after
     * another in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Serializes all access to the update directory and install sessions. */
    private static final Object DISK_LOCK = new Object();

    /** SecureRandom: the nonce is a security boundary, not just an identity. */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Localized resources for dialog texts; replaced on each request(). */
    private volatile Context texts;

    // The fields below are confined to the UI thread (except conn / activeSessionId / destroyed).
    private State state = State.IDLE;
    /**
     * When true, the flow stays silent: no progress or error dialogs, and a finished download is
     * parked in readyApk until the user agrees.
     */
    private boolean background = false;
    private File readyApk = null;         // a verified APK awaiting the user's install tap (background flow)
    private boolean checking = false;     // a meta check is in flight
    private boolean startAfterCheck = false; // start the update once the running check answers
    /**
     * Mirrors onResume/onPause; it gates the periodic check, the reoffer poll and the launch of a
     * parked confirmation.
     */
    private boolean resumed = false;
    /**
     * Starts one interval in the past so the first maybeCheck(false) passes: now - (-300000) >=
     * 300000 for any non-negative elapsedRealtime.
     */
    private long lastCheckMs = -CHECK_INTERVAL_MS;
    private long reofferDeadlineMs = 0;   // deadline for waiting on the pending system installer
    private UpdateMeta meta = null;  // newest server metadata this process knows of
    /**
     * Installer confirmation parked until the activity is resumed; cleared when launched or when
     * the session is forgotten.
     */
    private Intent pendingConfirm = null;
    /**
     * At most one update dialog exists at a time, because showDialog() dismisses the previous one
     * before creating another.
     */
    private AlertDialog dialog = null;
    private TextView statusView = null;
    private ProgressBar progressBar = null;
    private TextView detailView = null;
    /**
     * Stays null when the updater is disabled or registration failed; install statuses are then
     * never received.
     */
    private BroadcastReceiver receiver = null;

    /**
     * Set once by onDestroy() and read on the worker through checkCancelled() and submit(), hence
     * volatile.
     */
    private volatile boolean destroyed = false;
    /** The outstanding install session; INVALID_ID = none. */
    private volatile int activeSessionId = PackageInstaller.SessionInfo.INVALID_ID;
    /** Nonce of the current session. Written on the worker; validated on the UI thread. */
    private volatile long installNonce = 0;
    /** The one in-flight HTTP connection, so onDestroy() can unblock a pending read/connect. */
    private volatile HttpURLConnection conn = null;

    /** Repeats the automatic check while the activity is resumed. */
    private final Runnable periodicCheck = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once paused or destroyed; onResume() posts it again.
            if (!destroyed && resumed) {
                // The interval test still applies here, so this call does not duplicate a check
                // that ran recently.
                maybeCheck(false);
                ui.postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    /** Falls back to the offer once the system installer is gone without a result. */
    private final Runnable reoffer = new Runnable() {
        @Override
        public void run() {
            // Quits if the state moved on, if a confirmation is still parked (it gets launched
            // instead), or if there is no metadata to offer.
            if (destroyed || !resumed || state != State.AWAITING_USER || pendingConfirm != null || meta == null) {
                return;
            }
            // While the session exists and the deadline set in onResume() has not passed, keep a
            // progress dialog up and poll again; that is about 60000 / 1500 = 40 polls per resume.
            if (sessionExists(activeSessionId) && SystemClock.elapsedRealtime() < reofferDeadlineMs) {
                ensureProgress(R.string.update_installing);
                ui.postDelayed(this, REOFFER_DELAY_MS);
                return;
            }
            Log.i(TAG, "installer closed without result - offer back to the gate");
            // Session gone or deadline reached: the id is forgotten, not abandoned, and the update
            // is offered again.
            backToOffer();
        }
    };

    // SETUP

    ApkUpdater(NorveRia activity) {
        this.activity = activity;
        this.app = activity.getApplicationContext();
        // Every check, download and metadata fetch goes to this fixed https origin.
        this.baseUrl = "https://api.client-updates.example";
        // Package-qualified, so the action cannot collide with the same suffix used by another
        // app.
        this.installAction = activity.getPackageName() + ".APK_INSTALL_STATUS";
        this.texts = localizedContext(DEFAULT_LANG); // safe default; request() sets the real language
    }

    /**
     * Maps null or any unsupported language to DEFAULT_LANG; e.g. "de" becomes "pl" and "en" stays
     * "en".
     */
    private static String normalizeLang(String lang) {
        if (lang != null) {
            switch (lang) {
                case "pl", "en", "es", "pt" -> {
                    return lang;
                }
            }
        }
        return DEFAULT_LANG;
    }

    /**
     * Copies the app configuration and overrides only its locale; on any failure the plain app
     * context is returned, so texts never becomes null.
     */
    private Context localizedContext(String lang) {
        try {
            Configuration config = new Configuration(app.getResources().getConfiguration());
            config.setLocale(new Locale(lang));
            return app.createConfigurationContext(config);
        } catch (Exception e) {
            Log.w(TAG, "localized context failed for " + lang, e);
            return app;
        }
    }

    /**
     * Resolves against the current texts context, and applies format arguments only when some are
     * given.
     */
    private String str(int resId, Object... args) {
        return args.length == 0 ? texts.getString(resId) : texts.getString(resId, args);
    }

    /**
     * Writes the APK's version marker. When the version changed, the legacy data file is deleted
     * and the update directory is scheduled for cleanup. Never throws.
     */
    static void prepareMarker(Context app) {
        // Static and callable before an updater exists; it only raises cleanUpdateDir, and the
        // deletion itself runs on the worker in onCreate().
        try {
            File files = app.getFilesDir();
            File marker = new File(files, MARKER_NAME);
            // steady state: one tiny disk read, zero writes
            if (CURRENT_VERSION.equals(readSmallFile(marker))) return;
            // A mismatching marker (absent, unreadable or another version) means the installed APK
            // changed, so the legacy data file is removed.
            File old = new File(files, "data.zip");
            if (old.exists() && !old.delete()) {
                Log.w(TAG, "could not delete legacy " + old);
            }
            // A static flag because this method has no instance to call; the next onCreate()
            // consumes it.
            cleanUpdateDir = true; // cleared in onCreate()
            // Written last and fsynced: if the process dies before this, the marker still
            // mismatches and the cleanup repeats on the next start.
            writeAtomic(marker, CURRENT_VERSION, true);
            Log.i(TAG, "marker " + MARKER_NAME + " = " + CURRENT_VERSION);
        } catch (Exception e) {
            Log.e(TAG, "marker update failed", e);
        }
    }

    /** Writes data fully to a temp file and atomically renames over the destination. */
    private static void writeAtomic(File dest, String content, boolean fsync) throws IOException {
        // The temp file sits beside dest so the rename stays within one directory; a .tmp left
        // over from a crash is simply overwritten.
        File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            // Only the marker asks for fsync; state-file writes skip it.
            if (fsync) out.getFD().sync();
        }
        // On a failed rename the temp file is removed and dest is left untouched, with the failure
        // reported as an IOException.
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            throw new IOException("rename " + tmp + " failed");
        }
    }

    // STATE MACHINE: Plumbing

    private static volatile boolean cleanUpdateDir = false;

    private File stateFile() {
        return new File(app.getFilesDir(), STATE_NAME);
    }

    /** Best-effort write of the state file (atomic rename). `line` null deletes it when it exists. */
    private void writeStateFile(String line) {
        // A null line deletes the file; a file that is already missing is not an error, and every
        // failure is only logged.
        try {
            if (line != null) {
                writeAtomic(stateFile(), line, false);
            } else if (stateFile().exists() && !stateFile().delete()) {
                throw new IOException("delete " + stateFile() + " failed");
            }
        } catch (IOException e) {
            Log.w(TAG, "state file write failed", e);
        }
    }

    /** Single funnel for every transition: the runtime field AND the state file, in lockstep. */
    private void setState(State s) {
        // IDLE, or any state without metadata, deletes the file; otherwise it holds the state name
        // and version, e.g. "WORKING;v" for meta.version v.
        state = s;
        writeStateFile(s == State.IDLE || meta == null ? null : stateLine(s.name(), meta.version));
    }

    /**
     * carriedOverState() later splits this line on its first ';'.
     */
    private static String stateLine(String stateName, String version) {
        return stateName + ";" + version;
    }

    // LIFECYCLE

    /** Registers the install status receiver and starts the first check. */
    void onCreate() {
        // Computed once. A disabled updater still deletes the state file and runs a pending
        // cleanup, but registers nothing and never checks.
        final boolean enabled = enabled();
        // a newer version offered by a previous process is carried over
        final String staged = enabled ? carriedOverState() : null;
        // There are three outcomes. A carried-over OFFERED line is rewritten as is, a disabled
        // updater deletes the file, and otherwise "CHECKING;" plus this build marks a first check
        // in progress.
        writeStateFile(staged != null || !enabled ? staged : stateLine(CHECKING, CURRENT_VERSION));
        // The cleanup is submitted before the first check, so the single worker runs it first.
        if (cleanUpdateDir) {
            cleanUpdateDir = false;
            submit(this::clearUpdateDir);
        }
        if (!enabled) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onInstallStatus(intent);
            }
        };
        IntentFilter filter = new IntentFilter(installAction);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Status broadcasts come from our own PendingIntent, so the receiver need not be exported.
                activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                // Before API 33 registerReceiver takes no export flag.
                activity.registerReceiver(receiver, filter);
            }
        } catch (Exception e) {
            Log.w(TAG, "registerReceiver failed", e);
            // Without a receiver no install status arrives; downloads and session commits still
            // run.
            receiver = null;
        }
        // This first call passes the interval test thanks to the initial lastCheckMs. It returns
        // false only when a check is not allowed or the worker rejected it.
        final boolean working = maybeCheck(false);
        // With no check running and no carried-over offer, the CHECKING line written above is
        // removed; a carried-over line stays in the file while the in-memory state is still IDLE.
        if (!working && staged == null) {
            writeStateFile(null);
        }
    }

    /**
     * The persisted state of a previous process as an OFFERED line, or null if there is none or it
     * isn't newer than this build. `CHECKING` is excluded.
     */
    private String carriedOverState() {
        // Example: "OFFERED;v" or "ERROR;v" with v newer than this build both yield "OFFERED;v";
        // an empty v, a v that is not newer, or a CHECKING line yields null.
        final String raw = readSmallFile(stateFile());
        // A CHECKING line describes a check that was interrupted in a previous process, not an
        // offer, so it is skipped.
        final int i = raw != null && !raw.startsWith(stateLine(CHECKING, "")) ? raw.indexOf(';') : -1;
        if (i >= 0) {
            final String staged = raw.substring(i + 1);
            if (!staged.isEmpty() && UpdateMeta.isNewer(staged, CURRENT_VERSION)) {
                return stateLine(State.OFFERED.name(), staged);
            }
        }
        return null;
    }

    void onResume() {
        resumed = true;
        if (destroyed || !enabled()) {
            return;
        }
        // Priority order: launch a parked confirmation, else retry after a return from
        // unknown-sources settings, else start polling a pending installer.
        if (pendingConfirm != null) {
            launchConfirm();
        } else if (state == State.UNKNOWN_SOURCES && unknownSourcesAllowed() && meta != null) {
            // restartUpdate() forces OFFERED, because startUpdate() does nothing from
            // UNKNOWN_SOURCES.
            restartUpdate();
        } else if (state == State.AWAITING_USER) {
            // The installer may have left without a result: poll the session for a while,
            // bounded by an absolute deadline.
            reofferDeadlineMs = SystemClock.elapsedRealtime() + REOFFER_TIMEOUT_MS;
            // Removes an earlier poll so only one reoffer chain runs.
            ui.removeCallbacks(reoffer);
            ui.postDelayed(reoffer, REOFFER_DELAY_MS);
        }
        // Runs after the branches above; checkAllowed() turns it into a no-op while WORKING or
        // AWAITING_USER.
        maybeCheck(false);
        ui.removeCallbacks(periodicCheck);
        // Restarts the periodic timer from now; onPause() removed it.
        ui.postDelayed(periodicCheck, CHECK_INTERVAL_MS);
    }

    /** Drops the current session and falls back to a clean OFFER. */
    private void backToOffer() {
        // Only the id and the parked confirmation are cleared; the session itself is not abandoned
        // here.
        forgetSession();
        dismissDialog();
        setState(State.OFFERED);
    }

    /** Does {@code sessionId} still exist? */
    private boolean sessionExists(int sessionId) {
        // INVALID_ID is the class-wide sentinel for no session.
        if (sessionId == PackageInstaller.SessionInfo.INVALID_ID) {
            return false;
        }
        try {
            // A null SessionInfo and any exception both count as the session being gone.
            if (app.getPackageManager().getPackageInstaller().getSessionInfo(sessionId) != null) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Discards an install session best-effort (idempotent; releases the staged files). */
    private void abandonSession(int sessionId) {
        if (sessionId == PackageInstaller.SessionInfo.INVALID_ID) {
            return;
        }
        try {
            app.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (Exception e) {
            Log.w(TAG, "abandon session " + sessionId + " failed: " + e);
        }
    }

    /** Clears the current session identity without abandoning it. */
    private void forgetSession() {
        // With activeSessionId cleared, onInstallStatus() ignores any later broadcast for that
        // session.
        activeSessionId = PackageInstaller.SessionInfo.INVALID_ID;
        pendingConfirm = null;
    }

    /** {@link #forgetSession} but abandoned: a gate we just left is never confirmable again. */
    private void dropActiveSession() {
        // The abandon must come first, because forgetSession() resets activeSessionId to INVALID_ID
        // and abandonSession(INVALID_ID) does nothing.
        abandonSession(activeSessionId);
        forgetSession();
    }

    void onPause() {
        resumed = false;
        // Only the periodic check is removed; a pending reoffer poll tests resumed itself and
        // ends.
        ui.removeCallbacks(periodicCheck);
    }

    void onDestroy() {
        // Set first, so the worker's next checkCancelled() and any already queued post() bail out.
        destroyed = true;
        // shutdownNow() interrupts the worker, but a blocked socket read need not react to an
        // interrupt, hence the disconnect below.
        worker.shutdownNow();
        // Read once into a local because the worker clears conn concurrently in its finally
        // blocks.
        HttpURLConnection c = conn;
        if (c != null) {
            // Not disconnected on the UI thread: the socket is closed from a dedicated thread.
            new Thread(c::disconnect, "apk-update-disconnect").start();
        }

        // Drops every pending callback, including periodicCheck, reoffer and results posted by the
        // worker.
        ui.removeCallbacksAndMessages(null);
        if (receiver != null) {
            try {
                activity.unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        dismissDialog();
    }

    // STATE MACHINE: Entry points (always UI thread)

    /** An update request in the given language; {@code background} keeps the flow silent until the install. */
    void request(String lang, boolean background) {
        // Both are set before the destroyed/enabled test, so even an ignored request updates the
        // mode and the language.
        this.background = background;
        texts = localizedContext(normalizeLang(lang));
        if (destroyed || !enabled()) {
            return;
        }
        switch (state) {
            // Nothing is known yet: check first, and start once the check reports a newer version.
            case IDLE -> checkThenStart();
            // ERROR goes through startUpdate(), which runs a fresh check before retrying.
            case OFFERED, ERROR -> startUpdate();
            case UNKNOWN_SOURCES -> {
                // Settings may have been changed in the meantime; if installs are allowed now, the
                // download starts over.
                if (unknownSourcesAllowed() && meta != null) {
                    restartUpdate();
                } else {
                    showUnknownSourcesDialog();
                }
            }
            case AWAITING_USER -> {
                if (pendingConfirm != null) {
                    launchConfirm();
                    return;
                }
                // No confirmation parked: resolve the pending session now.
                ui.removeCallbacks(reoffer);
                // Runs the poll synchronously. It either leaves AWAITING_USER in place (session
                // alive, deadline not passed, or an early return) or falls back through
                // backToOffer().
                reoffer.run();
                if (state == State.AWAITING_USER) {
                    reshowProgress();
                } else if (state == State.OFFERED) {
                    // The installer was gone, so a new tap starts the download again.
                    startUpdate();
                }
            }
            case WORKING -> {
                // A background download is finished and waiting for approval; a new request
                // installs it at once.
                if (readyApk != null) {
                    installNow();
                } else {
                    // A download is still running; the hidden or lost progress dialog is brought
                    // back.
                    reshowProgress();
                }
            }
        }
    }

    // STATE MACHINE: Network (worker)

    /** Shows a progress dialog and starts a check that launches the update if one is found. */
    private void checkThenStart() {
        // The dialog appears before the check so the tap gives immediate feedback; onCheckDone()
        // later replaces or dismisses it.
        showProgress(title(), str(R.string.update_checking));
        // startAfterCheck is set only when a check is in flight, including one that was already
        // running.
        if (maybeCheck(true)) {
            startAfterCheck = true;
        } else {
            // tapping the button must show something, never a no-op
            showCheckFailed();
        }
    }

    private void showCheckFailed() {
        // In background mode a failed check is only logged, and no dialog is shown.
        if (background) {
            Log.w(TAG, "check failed during a background download request");
            return;
        }

        final String msg = str(R.string.update_error_network);
        // An update is already known, so offer a retry
        if (state == State.OFFERED) {
            showError(msg);
        } else {
            showInfo(msg);
        }
    }

    private boolean enabled() {
        // The single switch for the whole updater: with a non-https base URL the lifecycle methods
        // and request() do nothing.
        return baseUrl.startsWith("https://");   // never talks HTTP
    }

    private boolean checkAllowed() {
        // No checks run during a download, an install or a pending installer, so meta cannot
        // change under an active session.
        return state != State.WORKING && state != State.AWAITING_USER;
    }

    /**
     * Started only if enough time passed (or {@code force}).
     *
     * @return true if a check is in flight
     */
    private boolean maybeCheck(boolean force) {
        // A running check counts as in flight even for a forced call; the caller joins it through
        // startAfterCheck.
        if (checking) return true;
        if (!checkAllowed()) return false;
        long now = SystemClock.elapsedRealtime();
        // Example: last check at 100000 ms and now 350000 ms gives 250000 < 300000, so an unforced
        // call is skipped.
        if (!force && now - lastCheckMs < CHECK_INTERVAL_MS) return false;
        // Updated before submitting, so even a rejected submit delays the next automatic check.
        lastCheckMs = now;
        checking = true;
        if (!submit(() -> {
            UpdateMeta fetched;
            try {
                fetched = fetchNewerMeta();
            } catch (Cancelled e) {
                return;     // destroyed - nothing may be written to a dialog that no longer exists
            } catch (Throwable t) {
                Log.w(TAG, "check failed: " + t);
                // Any failure other than Cancelled, runtime errors included, reports ok=false so
                // the UI can schedule an earlier retry.
                post(() -> onCheckDone(null, false));
                return;
            }
            post(() -> onCheckDone(fetched, true));
        })) {
            // When the worker rejects the task, the flag is cleared so later calls do not report a
            // phantom check in flight.
            checking = false;
        }
        return checking;
    }

    /** UI thread: a check answered. A non-null {@code fetched} is already known to be newer than this build. */
    private void onCheckDone(UpdateMeta fetched, boolean ok) {
        checking = false;
        // Consumed before the checkAllowed() return, so a stale start request can never fire on a
        // later check.
        final boolean go = startAfterCheck;
        startAfterCheck = false;
        // If the state moved to WORKING or AWAITING_USER while the check ran, it is left alone.
        if (!checkAllowed()) return;
        // ERROR and UNKNOWN_SOURCES keep their dialog when the same version comes back; a new
        // version replaces them with a fresh offer.
        final boolean retryable = state == State.ERROR || state == State.UNKNOWN_SOURCES;
        if (fetched != null) {
            Log.i(TAG, "available " + fetched.version + " (have " + CURRENT_VERSION + ")");
            // A retryable state is kept while the offered version is unchanged
            boolean sameOffer = meta != null && meta.version.equals(fetched.version);
            meta = fetched;
            if (!retryable || !sameOffer) {
                if (retryable) {
                    dismissDialog();
                }
                setState(State.OFFERED);
            }
            // In OFFERED this begins the download; in a retained UNKNOWN_SOURCES startUpdate()
            // does nothing.
            if (go) {
                startUpdate();
            }
        } else {
            // A successful check found nothing newer, so meta is dropped and the state file is
            // deleted through IDLE.
            if (ok) {
                if (retryable) dismissDialog();
                meta = null;
                setState(State.IDLE);
            } else {
                // retry sooner than the regular interval
                lastCheckMs = SystemClock.elapsedRealtime() - (CHECK_INTERVAL_MS - FAILURE_RETRY_MS);
                if (resumed) {
                    ui.removeCallbacks(periodicCheck);
                    // Replaces the five-minute timer with a 60 s one so the early retry actually
                    // happens.
                    ui.postDelayed(periodicCheck, FAILURE_RETRY_MS);
                }
                // A failed first check leaves IDLE, so the CHECKING line from onCreate() is
                // removed.
                if (state == State.IDLE) {
                    writeStateFile(null);
                }
            }
            if (go) {
                // An explicit request with nothing newer closes the checking dialog without a
                // message.
                if (ok) dismissDialog(); // up to date
                else showCheckFailed();
            }
        }
    }

    /** Fetches the metadata; returns it only if it's newer than this build, else clears the update dir. */
    private UpdateMeta fetchNewerMeta() throws IOException {
        UpdateMeta fetched = fetchMeta();
        if (UpdateMeta.isNewer(fetched.version, CURRENT_VERSION)) {
            return fetched;
        }
        Log.i(TAG, "up to date (have " + CURRENT_VERSION + ", server " + fetched.version + ")");
        // Runs on the worker: being up to date also discards any staged download.
        clearUpdateDir();
        return null;
    }

    /** Deletes the whole staging directory. */
    private void clearUpdateDir() {
        // DISK_LOCK keeps this from overlapping a download or session commit that touches the same
        // files.
        synchronized (DISK_LOCK) {
            deleteRecursive(updateDir());
        }
    }

    /**
     * Fetches version information (GET installer?os=android&meta=1).
     * Runs on the worker.
     */
    private UpdateMeta fetchMeta() throws IOException {
        HttpURLConnection c = null;
        String body;
        try {
            c = openConnection(baseUrl + "/installer?os=android&meta=1", META_TIMEOUT_MS, META_TIMEOUT_MS);
            // Published so onDestroy() can disconnect it; cleared in finally before the
            // disconnect.
            conn = c;
            c.setRequestProperty("Accept", "application/json");
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("meta HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                // A body over 64 KiB fails the check rather than being truncated.
                body = readLimited(in, 64 * 1024);
            }
        } finally {
            conn = null;
            if (c != null) c.disconnect();
        }
        // Parsing happens after the connection is closed, and a null from parse() turns into a
        // failed check.
        UpdateMeta meta = UpdateMeta.parse(body);
        if (meta == null) throw new IOException("metadata invalid or incomplete");
        return meta;
    }

    // STATE MACHINE: Dialogs (always UI thread)

    private AlertDialog.Builder dialogBuilder(String title) {
        // Not cancelable, so the user leaves only through the dialog's buttons.
        return new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK)
                .setTitle(title)
                .setCancelable(false);
    }

    /** Title of an update-flow dialog: version-stamped once the server metadata is known. */
    private String title() {
        return meta != null ? str(R.string.update_title_version, meta.version) : str(R.string.update_title);
    }

    private void showInfo(String msg) {
        showDialog(dialogBuilder(title())
                        .setMessage(msg)
                        .setNegativeButton(str(R.string.update_button_close), null),
                0, null);
    }

    private void showError(String msg) {
        // ERROR is set even in background mode, so the next request re-checks through
        // startUpdate().
        setState(State.ERROR);
        if (background) {
            // A background failure is only logged; the next explicit request retries.
            Log.w(TAG, "background update failed: " + msg);
            return;
        }

        // Retry uses the builder's listener and closes the dialog; the browser button gets the
        // replacement listener from showDialog() and keeps the dialog open.
        showDialog(dialogBuilder(title())
                        .setMessage(msg)
                        .setPositiveButton(str(R.string.update_button_retry), (d, w) -> startUpdate())
                        .setNeutralButton(str(R.string.update_button_open_browser), null)
                        .setNegativeButton(str(R.string.update_button_close), null),
                DialogInterface.BUTTON_NEUTRAL, this::openInBrowser);
    }

    private void showUnknownSourcesDialog() {
        // The settings button keeps the dialog open, so the user returns to the same prompt;
        // onResume() then retries if installs are allowed.
        setState(State.UNKNOWN_SOURCES);
        showDialog(dialogBuilder(str(R.string.update_unknown_sources_title))
                        .setMessage(str(R.string.update_unknown_sources_message))
                        .setPositiveButton(str(R.string.update_button_open_settings), null)
                        .setNegativeButton(str(R.string.update_button_close), null),
                DialogInterface.BUTTON_POSITIVE, this::openSecuritySettings);
    }

    /**
     * Progress dialog: a status label above a horizontal ProgressBar and a detail label below it.
     * Skipped in background mode.
     */
    private void showProgress(String title, String firstStatus) {
        // No dialog is created in background mode, so statusView stays null and every progress
        // update is dropped.
        if (background) return;
        AlertDialog.Builder b = dialogBuilder(title);
        Context ctx = b.getContext();
        int pad = dp(20);
        TextView status = new TextView(ctx);
        status.setText(firstStatus);
        ProgressBar bar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        // A scale of 0..1000 gives per-mille precision; setProgress() maps bytes onto it.
        bar.setMax(1000);
        bar.setIndeterminate(true); // no size info yet
        TextView detail = new TextView(ctx);

        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad, pad, pad / 2);
        col.addView(status);
        col.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(detail);

        b.setView(col);
        // Close only hides the dialog; the views stay referenced, the worker keeps going, and
        // reshowProgress() can show it again.
        b.setNegativeButton(str(R.string.update_button_close), null);
        // The views are kept only when the dialog is really on screen.
        if (showDialog(b, 0, null)) {
            statusView = status;            // only once shown: statusView doubles as the dialog's
            progressBar = bar;              // liveness flag for ensureProgress()/setStatus()
            detailView = detail;
        }
    }

    /** Opens a fresh progress dialog unless one is still alive. */
    private void ensureProgress(int status) {
        // The status id is resolved only when a new dialog is needed.
        if (statusView == null) showProgress(title(), str(status));
    }

    /** Shows the current progress dialog again, or a fresh one if there is none. */
    private void reshowProgress() {
        // A non-null statusView means the dialog object still exists, possibly hidden by Close, so
        // it is shown again rather than rebuilt.
        if (statusView == null) {
            ensureProgress(R.string.update_preparing);
        } else {
            try {
                dialog.show();
            } catch (Exception e) {
                Log.w(TAG, "dialog show failed", e);
            }
        }
    }

    /** Indeterminate phases (checking / verifying). */
    private void setStatus(String msg) {
        if (statusView == null) return;
        statusView.setText(msg);
        progressBar.setIndeterminate(true);
        detailView.setText("");
    }

    /** Determinate download progress of {@code done} out of {@code total} bytes. */
    private void setProgress(String msg, long done, long total) {
        // total <= 0 also guards the division below.
        if (statusView == null || total <= 0) return;
        // Per-mille, capped at 1000. Example: 31457280 of 62914560 bytes gives 500, shown as 50
        // percent with 30 and 60 MiB in the detail line.
        final long permille = Math.min(1000, done * 1000 / total);
        statusView.setText(msg);
        progressBar.setIndeterminate(false);
        progressBar.setProgress((int) permille);
        // permille / 10 is whole percent; done rounds down and total rounds up to MiB.
        detailView.setText(str(R.string.update_progress_detail, permille / 10, done / MB, ceilMb(total)));
    }

    /** Shows (and fully wires) a dialog, replacing whatever was on screen. False if it couldn't. */
    private boolean showDialog(AlertDialog.Builder b, int button, Runnable onClick) {
        // Dismissed first, so the old views are cleared even when the new dialog then fails to
        // show.
        dismissDialog();
        if (destroyed || activity.isFinishing()) return false;
        try {
            dialog = b.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            if (onClick != null) {
                // replaces the default listener so the button doesn't close the dialog
                Button btn = dialog.getButton(button);
                // The listener is set after show(), because an AlertDialog's buttons exist only
                // once it is shown.
                btn.setOnClickListener(v -> onClick.run());
            }
            return true;
        } catch (Exception e) { // WindowManager.BadTokenException or SDK specifics.
            Log.w(TAG, "dialog show failed", e);
            dialog = null;
            return false;
        }
    }

    /** Dismisses the displayed update dialog, if any, and drops the views it hosts. */
    private void dismissDialog() {
        // Views are dropped first so progress updates stop even if dismiss() throws.
        statusView = null;
        progressBar = null;
        detailView = null;
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    private void openInBrowser() {
        activity.openUrl(baseUrl + "/installer?os=android");
    }

    /** Opens the system security settings. */
    private void openSecuritySettings() {
        try {
            activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
        } catch (Exception e) {
            Log.w(TAG, "security settings unavailable", e);
        }
    }

    // STATE MACHINE: Update (worker) — the ACTIVE flow started by a tap

    private void startUpdate() {
        // A retry from ERROR re-checks first; OFFERED if metadata exists, else IDLE, so the
        // check's error path and title still fit.
        if (state == State.ERROR) {
            setState(meta != null ? State.OFFERED : State.IDLE);
            checkThenStart();
            return;
        }
        if (state != State.OFFERED) return;
        // Captured on the UI thread so the worker downloads exactly this version even if meta is
        // replaced later.
        final UpdateMeta meta = this.meta;
        // No session from an earlier attempt may survive into this one.
        activeSessionId = PackageInstaller.SessionInfo.INVALID_ID;
        // WORKING blocks new checks and is what postIfWorking() tests before delivering worker
        // results.
        setState(State.WORKING);

        showProgress(title(), str(R.string.update_preparing));
        // The worker was rejected (destroyed), so the flow ends in ERROR at once.
        if (!submit(() -> runUpdate(meta))) {
            showError(str(R.string.update_error_network));
        }
    }

    /** Worker: obtains the verified APK and hands it to the UI thread. */
    private void runUpdate(UpdateMeta meta) {
        try {
            // The whole lookup and download run under DISK_LOCK, so cleanups and session commits
            // wait for it.
            File apk;
            synchronized (DISK_LOCK) {
                apk = obtainApk(meta);
            }
            // Delivered only if the state is still WORKING when the UI thread runs it.
            postIfWorking(() -> onApkReady(apk));
        } catch (Cancelled e) {
            // no UI
            return;
        } catch (UpdateError e) {
            // the message is already localized
            postError(e.getMessage());
        } catch (Throwable t) {
            Log.e(TAG, "update failed", t);
            postError(str(R.string.update_error_network));
        }
    }

    /** WORKER: returns the verified APK, downloading (or resuming) it if needed. */
    private File obtainApk(UpdateMeta meta) throws UpdateError {
        final File dir = updateDir();
        // Creating the directory fails only when it is missing and mkdirs() returns false.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new UpdateError(str(R.string.update_error_storage));
        }

        final File apk = new File(dir, meta.file);
        // A final-name file of the expected size is used without re-hashing, because only a
        // download that passed both checks is renamed to this name.
        if (apk.isFile() && apk.length() == meta.size) {
            ensureSpace(dir, installSpace(meta.size));
            Log.i(TAG, "reusing verified APK on disk");
            return apk;
        }

        // A final-name file of the wrong size is removed.
        apk.delete();
        // Keep only the partial download of this version
        pruneDirExcept(dir, meta.file + ".part");
        File part = new File(dir, meta.file + ".part");
        long resume = part.isFile() ? part.length() : 0;
        // A .part that already reaches the full size cannot be resumed with a Range request, so it
        // restarts from zero.
        if (resume >= meta.size) {
            part.delete();
            resume = 0;
        }
        // Requires 2.5 times the size minus bytes already present. Example: a 41943040-byte APK
        // with 10485760 resumed needs 104857600 - 10485760 = 94371840 bytes, reported as 90 MiB.
        ensureSpace(dir, (long) Math.ceil(meta.size * SPACE_FACTOR) - resume);

        String url = baseUrl + "/client/files/" + Uri.encode(meta.file);
        // A hash failure gets one fresh download, within the same attempt budget.
        boolean hashRetried = false;
        // attempt runs from 0 to 3; after an IOException the next attempt resumes from the .part.
        for (int attempt = 0; attempt <= RETRIES; attempt++) {
            checkCancelled();
            try {
                downloadOnce(url, part, meta);
                // The .part gets the final name only after downloadOnce() checked both size and
                // hash.
                if (!part.renameTo(apk)) {
                    throw new IOException("rename " + part + " failed");
                }
                Log.i(TAG, "APK downloaded + verified");
                return apk;
            } catch (CorruptException e) {
                // One more download from scratch, then give up.
                Log.w(TAG, "attempt " + (attempt + 1) + ": " + e.getMessage());
                part.delete();
                // The second hash failure, or one on the last attempt, ends the update as corrupt.
                if (hashRetried || attempt == RETRIES) {
                    throw new UpdateError(str(R.string.update_error_corrupt));
                }
                hashRetried = true;
            } catch (IOException e) {
                Log.w(TAG, "attempt " + (attempt + 1) + ": " + e);
                // No sleep after the last attempt; a truncated download resumes on the next one.
                if (attempt < RETRIES) sleep(BACKOFF_BASE_MS << attempt);
            }
        }
        // Every attempt failed with a network or IO error.
        throw new UpdateError(str(R.string.update_error_network));
    }

    private void ensureSpace(File dir, long needed) throws UpdateError {
        if (dir.getUsableSpace() < needed) {
            throw new UpdateError(str(R.string.update_error_space, ceilMb(needed)));
        }
    }

    /** Free space an install of an APK of {@code size} bytes needs. */
    private static long installSpace(long size) {
        // Example: a 41943040-byte (40 MiB) APK needs 62914560 bytes (60 MiB) free.
        return (long) Math.ceil(size * 1.5);
    }

    /**
     * One download attempt, resuming {@code part} if present, then checks size and hash.
     *
     * @throws CorruptException if the file is larger than expected or has a wrong hash
     * @throws IOException      for network/IO issues, possible retry
     * @throws UpdateError      for client errors a retry won't fix
     */
    private void downloadOnce(String url, File part, UpdateMeta meta) throws IOException, UpdateError {
        // Each attempt starts a fresh digest; on resume it is rebuilt from the bytes already on
        // disk.
        MessageDigest digest = newSha256();
        long have = 0;
        if (part.isFile()) {
            have = part.length();
        }
        String status = str(R.string.update_downloading, meta.file);

        HttpURLConnection c = openConnection(url, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
        conn = c;
        try {
            c.setRequestProperty("Accept-Encoding", "identity"); // byte ranges refer to the raw file
            // Only with bytes on disk is the remainder requested; have = 0 sends a plain GET.
            if (have > 0) c.setRequestProperty("Range", "bytes=" + have + "-");
            int code = c.getResponseCode();
            boolean append = false;
            // A resume needs both a 206 and a Content-Range that starts exactly at have.
            if (have > 0 && code == HttpURLConnection.HTTP_PARTIAL) {
                long start = contentRangeStart(c);
                if (start == have) {
                    append = true;
                    // the digest must cover the bytes already on disk
                    postStatus(str(R.string.update_verifying));
                    // Hashing the existing bytes first keeps the final digest equal to that of the
                    // whole file.
                    hashInto(part, digest);
                } else {
                    // A mismatching start deletes the .part, so the next attempt downloads from
                    // zero.
                    part.delete();
                    throw new IOException("unexpected Content-Range " + c.getHeaderField("Content-Range"));
                }
            } else if (code == HttpURLConnection.HTTP_OK) {
                append = false;
                have = 0;
            } else if (code == 416) {
                part.delete();
                throw new IOException("HTTP " + code);
            } else if (code >= 400 && code < 500
                    && code != HttpURLConnection.HTTP_CLIENT_TIMEOUT
                    && code != 429) {
                Log.w(TAG, "download HTTP " + code + " - not retrying");
                throw new UpdateError(str(R.string.update_error_server_file));
            } else {
                throw new IOException("HTTP " + code); // 5xx/408/429: retry
            }
            // Shows the starting point, e.g. the resumed byte count, before any data arrives.
            postProgress(status, have, meta.size);

            long lastMs = SystemClock.elapsedRealtime();
            // append chooses between extending the .part and overwriting it.
            try (InputStream in = c.getInputStream();
                 FileOutputStream out = new FileOutputStream(part, append)) {
                byte[] buf = new byte[64 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    // Checked per 64 KiB chunk so a destroy stops a long download promptly.
                    checkCancelled();
                    have += read;
                    // Checked before writing, so the .part never exceeds meta.size.
                    if (have > meta.size) {
                        throw new CorruptException("larger than expected " + meta.size);
                    }
                    out.write(buf, 0, read);
                    digest.update(buf, 0, read);
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastMs >= PROGRESS_INTERVAL_MS) {
                        postProgress(status, have, meta.size);
                        lastMs = now;
                    }
                }
                // Synced before the size and hash checks, so a later resume finds what was
                // counted.
                out.getFD().sync();
            }
        } finally {
            conn = null;
            // Closes the connection on every path, including exceptions from the branches above.
            c.disconnect();
        }

        checkCancelled();
        postProgress(status, have, meta.size);

        // A short body keeps the .part; the next attempt resumes from its length.
        if (have != meta.size) {
            throw new IOException("truncated at " + have + " / " + meta.size);
        }

        postStatus(str(R.string.update_verifying));
        String actual = toHex(digest.digest());
        // Compared as the lowercase hex produced by toHex(), so meta.sha256 must match in that
        // form.
        if (!actual.equals(meta.sha256)) {
            throw new CorruptException("hash mismatch (got " + actual + ", expected " + meta.sha256 + ")");
        }
    }

    /** Verified APK -> install. Runs on the UI thread. */
    private void onApkReady(File apk) {
        // The dialog leads to settings; onResume() or request() restart from UNKNOWN_SOURCES.
        if (!unknownSourcesAllowed()) {
            showUnknownSourcesDialog();
            return;
        }
        // In background mode the user is asked first; the state stays WORKING meanwhile.
        if (background) {
            askToInstall(apk);
            return;
        }
        setStatus(str(R.string.update_installing));
        install(apk);
    }

    /** Asks the user before installing a background download. */
    private void askToInstall(File apk) {
        // With readyApk set while WORKING, a new request() calls installNow() directly.
        readyApk = apk;
        showDialog(dialogBuilder(title())
                        .setMessage(str(R.string.update_ready_message))
                        .setPositiveButton(str(R.string.update_button_install), (d, w) -> installNow())
                        .setNegativeButton(str(R.string.update_button_later), (d, w) -> installLater()),
                0, null);
    }

    /** Installs the APK the user accepted. */
    private void installNow() {
        final File apk = readyApk;
        // Cleared first so a second tap cannot install twice; background is turned off so install
        // errors show dialogs.
        readyApk = null;
        background = false;
        showProgress(title(), str(R.string.update_installing));
        install(apk);
    }

    /** The user postponed the install; the update is offered again. */
    private void installLater() {
        // The verified APK stays on disk, so the next attempt reuses it without downloading.
        readyApk = null;
        backToOffer();
    }

    private void restartUpdate() {
        // Forces OFFERED, because startUpdate() acts only in OFFERED or ERROR.
        setState(State.OFFERED);
        startUpdate();
    }

    /** Starts installation of the file. */
    private void install(File apk) {
        if (!submit(() -> {
            try {
                synchronized (DISK_LOCK) {
                    // Under DISK_LOCK, so the APK is not pruned or deleted while it is copied into
                    // the session.
                    commitSession(apk);
                }
            } catch (Cancelled e) {
                // no UI
            } catch (Throwable t) {
                Log.e(TAG, "install session failed", t);
                postError(str(R.string.update_error_install));
            }
        })) {
            // The worker was rejected, so the flow ends in ERROR at once.
            showError(str(R.string.update_error_install));
        }
    }

    /**
     * Stages the APK and COMMITS a PackageInstaller session with a per-attempt nonce. Runs on the worker.
     *
     * @throws IOException if staging or committing the session fails (abandoning it as well)
     */
    private void commitSession(File apkFile) throws IOException {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Abandons every session this app left from earlier attempts, so only the new one can
        // deliver a status.
        for (PackageInstaller.SessionInfo info : installer.getMySessions()) {
            abandonSession(info.getSessionId());
        }

        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        long size = apkFile.length();
        params.setSize(size);
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;
        boolean committed = false;
        try {
            session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(apkFile);
                 OutputStream out = session.openWrite("base.apk", 0, size)) {
                byte[] buf = new byte[256 * 1024];
                int read;
                while ((read = in.read(buf)) != -1) {
                    checkCancelled();
                    out.write(buf, 0, read);
                }
                // The staged bytes are flushed before commit.
                session.fsync(out);
            }

            // OR-ing 1 sets the lowest bit, so the nonce is never 0; a broadcast without the extra
            // reads 0 and never matches.
            long nonce = RANDOM.nextLong() | 1;
            // Published before commit so a status that arrives right after the commit already
            // matches.
            installNonce = nonce;
            activeSessionId = sessionId;

            Intent result = new Intent(installAction)
                    .setPackage(app.getPackageName())
                    .putExtra(EXTRA_NONCE, nonce); // lets onInstallStatus() reject stray results
            // The session id as request code gives each session its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // From API 31 mutability must be stated; a mutable intent lets the installer add its
            // status and session extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            PendingIntent pi = PendingIntent.getBroadcast(
                    app, sessionId, result, flags);
            session.commit(pi.getIntentSender());
            committed = true;
            Log.i(TAG, "session " + sessionId + " committed");
        } finally {
            if (session != null) session.close();
            // Any failure before the commit resets the id and abandons the session, so it can
            // never be confirmed later.
            if (!committed) {
                activeSessionId = PackageInstaller.SessionInfo.INVALID_ID;
                abandonSession(sessionId);
            }
        }
    }

    /** UI thread: a status arrived for an install session; only the current one is handled. */
    private void onInstallStatus(Intent intent) {
        if (destroyed) return;
        final int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID,
                PackageInstaller.SessionInfo.INVALID_ID);
        // A status is rejected when the id is missing, belongs to another session, or carries a
        // nonce other than this attempt's.
        if (id == PackageInstaller.SessionInfo.INVALID_ID || id != activeSessionId
                || intent.getLongExtra(EXTRA_NONCE, 0) != installNonce) {
            Log.i(TAG, "ignoring status for stale/foreign session " + id);
            return;
        }

        int phase = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        switch (phase) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm == null) {
                    // Without a confirmation intent the session cannot go on, so it is abandoned
                    // and an error is shown.
                    dropActiveSession();
                    showError(str(R.string.update_error_install));
                    return;
                }
                // The state file records AWAITING_USER before the confirmation is parked.
                setState(State.AWAITING_USER);
                pendingConfirm = confirm;
                // The system screen is started only while the activity is resumed.
                if (resumed) launchConfirm(); // else onResume() launches it
            }
            case PackageInstaller.STATUS_SUCCESS -> {
                // Process gets replaced; the next start compares versions and cleans the update dir.
                Log.i(TAG, "installed - process will be replaced");
            }
            default -> {
                // A user cancel with known metadata returns to the offer without an error.
                if (phase == PackageInstaller.STATUS_FAILURE_ABORTED && meta != null) {
                    Log.i(TAG, "install aborted by user");
                    backToOffer();
                    return;
                }
                Log.w(TAG, "install failed: status " + phase
                        + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                // The session is only forgotten here; it is not abandoned.
                forgetSession();
                // The staged APK must go, because obtainApk() would otherwise accept it again on
                // its size alone.
                if (phase == PackageInstaller.STATUS_FAILURE_INVALID && meta != null) {
                    File invalid = new File(updateDir(), meta.file);
                    // The delete runs on the worker under DISK_LOCK, queued behind any running
                    // work.
                    submit(() -> {
                        synchronized (DISK_LOCK) {
                            invalid.delete();
                        }
                    });
                }
                showError(installFailureText(phase));
            }
        }
    }

    /** Message for the handled PackageInstaller failures. */
    private String installFailureText(int phase) {
        return switch (phase) {
            // Storage failures quote the installSpace() estimate, e.g. 60 MiB for a 40 MiB APK.
            case PackageInstaller.STATUS_FAILURE_STORAGE -> meta != null
                    ? str(R.string.update_error_space, ceilMb(installSpace(meta.size)))
                    : str(R.string.update_error_install);
            case PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                    str(R.string.update_error_conflict);
            case PackageInstaller.STATUS_FAILURE_INVALID -> str(R.string.update_error_corrupt);
            default -> str(R.string.update_error_install);
        };
    }

    /** Launches the parked system confirmation; drops the session and shows an error if it cannot start. */
    private void launchConfirm() {
        // Cleared before starting, so neither a resume nor a repeated request can launch the same
        // confirmation twice.
        final Intent confirm = pendingConfirm;
        pendingConfirm = null;
        if (confirm == null) return;
        try {
            activity.startActivity(confirm);
        } catch (Exception e) {
            Log.w(TAG, "cannot start installer", e);
            // The session is abandoned so a confirmation that failed to start can never be
            // confirmed later.
            dropActiveSession();
            showError(str(R.string.update_error_install));
        }
    }

    // PLATFORM acceptance

    private boolean unknownSourcesAllowed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }
        // Legacy global setting
        try {
            // Below API 26 the global setting decides; a default of 1 and any read error both
            // count as allowed.
            int value = Settings.Secure.getInt(app.getContentResolver(),
                    Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
            return value != 0;
        } catch (Exception e) {
            return true;
        }
    }

    // Threads

    /** Enqueues background work unless the updater is being destroyed. */
    private boolean submit(Runnable task) {
        // The destroyed test comes first; the catch below covers a shutdown that happens right
        // after it.
        if (destroyed) return false;
        try {
            worker.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false; // onDestroy() shut the worker down between the check and the submit.
        }
    }

    /** Runs on the UI thread unless the updater is being destroyed in the meantime. */
    private void post(Runnable action) {
        // destroyed is tested when the runnable runs, not when it is posted.
        ui.post(() -> {
            if (!destroyed) action.run();
        });
    }

    /** Runs on the UI thread only while the update flow is still WORKING. */
    private void postIfWorking(Runnable action) {
        post(() -> {
            // Any state other than WORKING means the flow was aborted, finished or replaced, so
            // the result is dropped.
            if (state == State.WORKING) action.run();
        });
    }

    private void postError(String msg) {
        postIfWorking(() -> showError(msg));
    }

    private void postStatus(String msg) {
        postIfWorking(() -> setStatus(msg));
    }

    private void postProgress(String status, long done, long total) {
        postIfWorking(() -> setProgress(status, done, total));
    }

    /** @throws Cancelled once the updater was destroyed or the worker interrupted. */
    private void checkCancelled() {
        // Cancelled is unchecked, so it passes through the IOException handlers and is caught
        // explicitly in the worker tasks.
        if (destroyed || Thread.currentThread().isInterrupted()) {
            throw new Cancelled();
        }
    }

    /** @throws Cancelled if interrupted while waiting. */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so later checkCancelled() calls see it too.
            Thread.currentThread().interrupt();
            throw new Cancelled();
        }
    }

    // UTILITY

    /** Staging directory inside the no-backup files dir. */
    private File updateDir() {
        // No-backup storage keeps the staged APK out of device backups.
        return new File(app.getNoBackupFilesDir(), UPDATE_DIR);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                activity.getResources().getDisplayMetrics()));
    }

    private static long ceilMb(long bytes) {
        // Rounds up: 1 byte gives 1, 1048576 gives 1, 1048577 gives 2.
        return (bytes + MB - 1) / MB;
    }

    private static HttpURLConnection openConnection(String url, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        // Caching is off so every check and download reaches the server.
        c.setUseCaches(false);
        // Sends this build's version with every request.
        c.setRequestProperty("User-Agent", "GameClient-Android/" + CURRENT_VERSION);
        return c;
    }

    /** First byte of a {@code Content-Range: bytes a-b/size} header, or -1 if absent/garbled. */
    private static long contentRangeStart(HttpURLConnection conn) {
        String header = conn.getHeaderField("Content-Range");
        if (header == null) return -1;
        header = header.trim();
        if (!header.startsWith("bytes ")) return -1;
        // Example: "bytes 1000-4999/5000" yields 1000; the text between "bytes " and the first '-'
        // is parsed.
        int dash = header.indexOf('-');
        if (dash < 0) return -1;
        try {
            // Index 6 skips the six characters of "bytes ".
            return Long.parseLong(header.substring(6, dash).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String readLimited(InputStream in, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
            // Checked after each write, so a body of exactly max bytes passes and max + 1 fails.
            if (out.size() > max) throw new IOException("response too large");
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readSmallFile(File file) {
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            // 256 bytes is enough for a marker or state line; a larger file fails the read and is
            // treated as absent.
            return readLimited(in, 256).trim();
        } catch (IOException e) {
            return null; // unreadable file -> treat as absent
        }
    }

    private static MessageDigest newSha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this branch does not
            // occur.
            throw new IllegalStateException(e); // mandatory digest algorithm, cannot be missing.
        }
    }

    // PROGRESS HASHING

    /** Feeds the file's current content into {@code digest}. */
    private void hashInto(File file, MessageDigest digest) throws IOException {
        // Reading through DigestInputStream updates the digest; the buffer contents are thrown
        // away.
        try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
            byte[] buf = new byte[256 * 1024];
            while (in.read(buf) != -1) checkCancelled();
        }
    }

    /** Lowercase, zero-padded 64-digit hex of {@code bytes}. */
    private static String toHex(byte[] bytes) {
        // Signum 1 treats the bytes as unsigned, and %064x restores the leading zeros the number
        // drops.
        return String.format(Locale.ROOT, "%064x", new BigInteger(1, bytes));
    }

    // FILE MANAGEMENT

    /** Deletes every entry in {@code dir} except the one literally named {@code keep}. */
    private static void pruneDirExcept(File dir, String keep) {
        // listFiles() returns null for a missing or unreadable directory, and then nothing is
        // pruned.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.getName().equals(keep)) deleteRecursive(f);
        }
    }

    private static void deleteRecursive(File f) {
        // Children are deleted first, because File.delete() fails on a non-empty directory.
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) {
                for (File k : kids) deleteRecursive(k);
            }
        }
        // A failed delete is only logged; callers go on.
        if (f.exists() && !f.delete()) {
            Log.w(TAG, "could not delete " + f);
        }
    }

    // Nested types

    /** A failure whose message is already localized and user-facing (shown on the error dialog). */
    private static final class UpdateError extends Exception {
        /**
         * Its message goes straight into the error dialog, so it must already be localized.
         */
        UpdateError(String message) {
            super(message);
        }
    }

    /** Unwinds the worker once the updater was destroyed. */
    private static final class Cancelled extends RuntimeException {
    }

    /** The downloaded bytes are provably bad — only a fresh download can help. */
    private static final class CorruptException extends IOException {
        /**
         * As an IOException subtype it must be caught before IOException, as obtainApk() does, or
         * it would take the resumable network-retry path.
         */
        CorruptException(String message) {
            super(message);
        }
    }
}
