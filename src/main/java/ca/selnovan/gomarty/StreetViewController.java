/*
 * Shows a full-screen Street View panorama in place of the weather view while the user drives, and
 * falls back to the weather view wherever no panorama is found. When the maps key string is blank,
 * no view is created: toggle then only reports the missing key, update only stores the fix, and
 * the lifecycle methods do nothing. The panorama arrives asynchronously, so fixes that come in
 * earlier are kept in latest and replayed once it is ready. The host must forward its lifecycle
 * calls through resume, pause, save, lowMemory and destroy.
 */
package ca.selnovan.gomarty;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewSource;

/** Owns Google's Street View view and its Maps lifecycle/savedState. */
final class StreetViewController {
    /**
     * The view that takes the panorama's place whenever no panorama is shown.
     */
    private final View weather;
    private final Status status;
    private StreetViewPanoramaView view;
    private StreetViewPanorama panorama;
    private boolean enabled = true;
    /**
     * Copy of the newest fix, kept even when it is rejected, so it can be replayed after loading
     * or re-enabling.
     */
    private Location latest;
    /**
     * Position last sent to the panorama; lastRequest is the elapsedRealtime in milliseconds when
     * it was sent.
     */
    private Location requested;
    private long lastRequest;

    interface Status { void show(String message); }

    StreetViewController(Activity activity, FrameLayout root, View weather, Bundle saved, Status status) {
        this.weather = weather; this.status = status;
        if (activity.getString(R.string.google_maps_key).trim().isEmpty()) return;
        view = new StreetViewPanoramaView(activity, new StreetViewPanoramaOptions()
                .userNavigationEnabled(true).panningGesturesEnabled(true)
                .zoomGesturesEnabled(true).streetNamesEnabled(true));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The 105 dp bottom margin leaves a strip uncovered; at density 2.0 it is 210 px.
        params.bottomMargin = Math.round(105 * activity.getResources().getDisplayMetrics().density);
        // Index 1 puts the panorama above the first child and below any later ones; it stays
        // invisible until a panorama is found.
        root.addView(view, 1, params); view.setVisibility(View.INVISIBLE);
        // Restores the state that save stored under the same key.
        view.onCreate(saved == null ? null : saved.getBundle("googleStreetView"));
        view.getStreetViewPanoramaAsync(panorama -> {
            this.panorama = panorama;
            panorama.setOnStreetViewPanoramaChangeListener(location -> {
                // A null location means no panorama exists near the requested position.
                boolean available = enabled && location != null;
                view.setVisibility(available ? View.VISIBLE : View.INVISIBLE);
                weather.setVisibility(available ? View.GONE : View.VISIBLE);
                status.show(!enabled ? "Map" : available ? "Google Street View · recorded imagery" : "No Street View here · map shown");
            });
            if (latest != null) update(latest);
        });
    }

    void toggle() {
        if (view == null) { status.show("Google Street View needs the owner's API key"); return; }
        // Clearing the last request lets the next fix skip the throttle below.
        enabled = !enabled; requested = null; lastRequest = 0;
        if (!enabled) { view.setVisibility(View.INVISIBLE); weather.setVisibility(View.VISIBLE); status.show("Map"); }
        else if (latest != null) update(latest);
    }

    void update(Location gps) {
        latest = new Location(gps);
        // Fixes less accurate than 75 m or more than 20 s old by wall clock are ignored, though
        // latest still holds them.
        if (panorama == null || !enabled || gps.getAccuracy() > 75
                || System.currentTimeMillis() - gps.getTime() > 20_000) return;
        long now = SystemClock.elapsedRealtime();
        // A new request needs both 5 s elapsed and 25 m moved; for example, a fix 6 s later but
        // only 10 m away is skipped.
        if (requested != null && (now - lastRequest < 5_000 || requested.distanceTo(gps) < 25)) return;
        requested = new Location(gps); lastRequest = now;
        // The weather view stays visible until the change listener reports the result.
        view.setVisibility(View.INVISIBLE); weather.setVisibility(View.VISIBLE);
        status.show("Finding recorded Street View…");
        // Searches within 50 m for outdoor imagery only.
        panorama.setPosition(new LatLng(gps.getLatitude(), gps.getLongitude()), 50,
                StreetViewSource.OUTDOOR);
        // Turns the camera to the direction of travel over 600 ms.
        if (gps.hasBearing()) panorama.animateTo(new StreetViewPanoramaCamera.Builder()
                .bearing(gps.getBearing()).tilt(0).zoom(0).build(), 600);
    }

    void resume() { if (view != null) view.onResume(); }
    void pause() { if (view != null) view.onPause(); }
    void save(Bundle outState) {
        if (view == null) return;
        Bundle childState = new Bundle(); view.onSaveInstanceState(childState);
        outState.putBundle("googleStreetView", childState);
    }
    void lowMemory() { if (view != null) view.onLowMemory(); }
    void destroy() { if (view != null) view.onDestroy(); }
}
