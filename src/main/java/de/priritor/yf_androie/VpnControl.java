/*
 * Turns start, stop and toggle broadcasts into calls on the EMS service, passing each broadcast as
 * a Runnable to TimeOuterFirer.fire. Once peekService returns a binder, the service is cached in a
 * field and reused by later broadcasts. Until then, start and toggle broadcasts launch the service
 * with the action as an extra, and stop broadcasts are dropped. A connection counts as running
 * when the service's c field is non-null.
 */
package de.priritor.yf_androie;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.priritor.TimeOuterFirer;
import de.priritor.emsc.EMS;

public class VpnControl extends BroadcastReceiver {
    public static final String ACTION_START_CONNECTION = "de.priritor.yf_androie.START_CONNECTION";
    public static final String ACTION_STOP_CONNECTION = "de.priritor.yf_androie.STOP_CONNECTION";
    public static final String ACTION_TOGGLE_CONNECTION = "de.priritor.yf_androie.TOGGLE_CONNECTION";
    
    /**
     * Volatile so a service stored while handling one broadcast is seen by code running on another
     * thread.
     */
    protected volatile EMS ems;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        TimeOuterFirer.fire(new Runnable() { @Override public void run() {
            _onReceive(context, intent);
        } });
    }
    
    void _onReceive(Context context, Intent intent) {
        if (ems == null) {
            Intent controllerIntent = new Intent(context, EMS.class);
            // peekService only returns a binder for a service that is already bound and never
            // starts it, so this is null while EMS is not running.
            IBinder binder = peekService(context, controllerIntent);
            if (binder != null) {
                ems = ((EMS.EMSBinder)binder).getService();
            } else {
                String action = intent.getAction();
                if (ACTION_START_CONNECTION.equals(action) || ACTION_TOGGLE_CONNECTION.equals(action)) {
                    controllerIntent.putExtra("action", action);
                    context.startService(controllerIntent);
                }
                // Nothing more is done here; the action travels to the newly started service in
                // the "action" extra.
                return;
            }
        }
        
        String action = intent.getAction();
        if (ACTION_START_CONNECTION.equals(action)) {
            startConnectionIfNotAlreadyRunning();
        } else if (ACTION_TOGGLE_CONNECTION.equals(action)) {
            // Toggle with c non-null calls stop; with c null it calls start.
            if (connectionIsRunning())
                stopConnection();
            else
                startConnection();
        } else if (ACTION_STOP_CONNECTION.equals(action)) {
            stopConnectionIfRunning();
        }
    }

    private void startConnectionIfNotAlreadyRunning() {
        if (!connectionIsRunning())
            startConnection();
    }

    private void startConnection() {
        ems.start();
    }

    private void stopConnectionIfRunning() {
        if (connectionIsRunning()) stopConnection();
    }

    private void stopConnection() {
        ems.stop("broadcast STOP_CONNECTION received");
    }

    private boolean connectionIsRunning() {
        return ems.c != null;
    }
}
