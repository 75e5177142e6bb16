/*
 * Sends analytics hits to a bound remote service over a binder, one hit per one-way transaction,
 * and tracks whether that service is connected. sendHit, isServiceConnected and
 * disconnectFromService each check that they run on a worker thread and that the component is
 * initialized before touching state. The service field is the shared state: null means not
 * connected, sendHit reads it and disconnectFromService clears it. Each successful send goes on to
 * scheduleUpload, which starts the time tracker and schedules the delayed task with the configured
 * delay.
 */
package unnamed;

import android.os.Parcel;
import android.os.RemoteException;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class AnalyticsServiceConnection extends AnalyticsComponent {

    public final TimeTracker batcher;
    public final AnalyticsServiceBinding connection;
    public final DelayedTask scheduler;
    /**
     * Null whenever no service is bound; disconnectFromService sets it back to null, and sendHit
     * returns false while it is null.
     */
    public AnalyticsServiceInterface service;

    public AnalyticsServiceConnection(AnalyticsContext context) {
        super(context);
        this.batcher = new TimeTracker((TimeSource) context.clock, 0);
        this.connection = new AnalyticsServiceBinding(this, 0);
        this.scheduler = new DelayedTask(this, context, 2);
    }

    @Override
    public final void onInitialize() {
    }

    public final boolean sendHit(AnalyticsHit hit) {
        Checks.checkNotNull(hit);
        ThreadChecks.checkWorkerThread();
        checkInitialized();
        BinderProxyBase proxy = this.service;
        // With no bound service nothing is written to a parcel and the caller gets false.
        if (proxy == null) {
            return false;
        }
        String str;
        // Secure hits use the secure path setting and all others the plain path; the chosen string
        // is written into the parcel after the timestamp.
        if (hit.secure) {
            getConfig();
            str = (String) AnalyticsSettings.SECURE_PATH.get();
        } else {
            getConfig();
            str = (String) AnalyticsSettings.PATH.get();
        }
        List listEmptyList = Collections.emptyList();
        try {
            Map params = hit.params;
            long timestamp = hit.timestamp;
            // The parcel is written as map, timestamp, path, then an empty typed list, and a
            // Parcel is read back in write order, so this order must stay in step with the
            // receiving side.
            Parcel parcel = proxy.obtainData();
            parcel.writeMap(params);
            parcel.writeLong(timestamp);
            parcel.writeString(str);
            parcel.writeTypedList(listEmptyList);
            // A one-way transaction returns without waiting for a reply, so true here only means
            // the call was handed to the binder.
            proxy.transactOneway(parcel, 1);
            scheduleUpload();
            return true;
        } catch (RemoteException unused) {
            logWarn("Failed to send hits to AnalyticsService");
            return false;
        }
    }

    public final void scheduleUpload() {
        this.batcher.start();
        getConfig();
        long delay = (Long) AnalyticsSettings.SCHEDULE_DELAY.get();
        this.scheduler.schedule(delay);
    }

    public final boolean isServiceConnected() {
        ThreadChecks.checkWorkerThread();
        checkInitialized();
        return this.service != null;
    }

    public final void disconnectFromService() {
        ThreadChecks.checkWorkerThread();
        checkInitialized();

        // An IllegalArgumentException or IllegalStateException from unbind is ignored, so the
        // service reference below is still cleared.
        try {
            ServiceConnections.getInstance().unbind(getContext(), this.connection);
        } catch (IllegalArgumentException unused) {
        } catch (IllegalStateException unused2) {
        }

        // Only a change from connected to disconnected clears the field and logs the warning
        // through the monitor's dispatcher; a second call skips this block.
        if (this.service != null) {
            this.service = null;
            AnalyticsMonitor monitor = getMonitor();
            monitor.checkInitialized();
            ThreadChecks.checkWorkerThread();
            ThreadChecks.checkWorkerThread();
            HitDispatcher dispatcher = (HitDispatcher) monitor.dispatcher;
            dispatcher.checkInitialized();
            dispatcher.logWarn("Service disconnected");
        }
    }
}
