/*
 * The game client's activity as far as the updater needs it: it prepares the version marker,
 * creates the updater and forwards the lifecycle to it. The game engine (native code) asks it for
 * the update through requestUpdate().
 */
package com.norveria;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class NorveRia extends Activity {

    private ApkUpdater updater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The marker is prepared before the updater exists, so its onCreate() runs the cleanup.
        ApkUpdater.prepareMarker(getApplicationContext());
        updater = new ApkUpdater(this);
        updater.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.onResume();
    }

    @Override
    protected void onPause() {
        updater.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updater.onDestroy();
        super.onDestroy();
    }

    /** Called by the engine with the player's language; {@code background} downloads silently. */
    public void requestUpdate(final String lang, final boolean background) {
        runOnUiThread(() -> updater.request(lang, background));
    }

    /** Opens the page in the browser. */
    void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
