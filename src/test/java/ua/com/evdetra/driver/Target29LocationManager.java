/*
 * Shadows LocationManager so that the GpsStatus API works: listeners added with
 * addGpsStatusListener are kept in a set. Each simulateGnssStatus stores the status, passes it to
 * the parent shadow and then tells every listener that the satellite status changed. getGpsStatus
 * builds its answer from the last simulated status.
 */
package ua.com.evdetra.driver;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The location manager as the app (target SDK 29) has it on a phone: GpsStatus listeners and getGpsStatus work.
 * Robolectric's SDK 35 shadow refuses them whatever the target; here a simulated GnssStatus reaches them.
 */
@Implements(LocationManager.class)
public class Target29LocationManager extends ShadowLocationManager {
    /**
     * A copy-on-write set, so a listener may remove itself during the callback loop, and adding
     * one twice keeps a single entry.
     */
    private final Set<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArraySet<>();
    /**
     * null until the first simulateGnssStatus.
     */
    private GnssStatus gnssStatus;

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Always reports success.
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        // Builds a new GpsStatus on each call and ignores the status passed in; before any
        // simulation it uses an empty GnssStatus.
        return GpsStatus.create(gnssStatus != null ? gnssStatus : new GnssStatus.Builder().build(), 0);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        gnssStatus = status;
        // The parent shadow gets the status first, so GnssStatus callbacks fire before the
        // GpsStatus listeners.
        super.simulateGnssStatus(status);
        for (GpsStatus.Listener l : gpsStatusListeners) l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
