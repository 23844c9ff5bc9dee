/*
 * Exposes a Capacitor plugin named GhostShield whose JavaScript calls start, stop and query
 * GhostVpnService. startShield first asks VpnService.prepare for a consent intent. If one comes
 * back, Capacitor holds the call and finishes it later in vpnPermissionCallback; otherwise the
 * service is started at once. Every path resolves with an "active" flag. Stopping sends a STOP
 * action to the service, and status reads the service's static running flag.
 */
package com.galbevan.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 👻 GhostShield Plugin
 * ----------------------
 * Bridges JavaScript calls with the native Android GhostVpnService.
 * ALL methods are defended with try/catch at the top level so that
 * a failure in native Android VPN setup does not crash the app.
 */
@CapacitorPlugin(name = "GhostShield")
public class GhostShieldPlugin extends Plugin {

    private static final String TAG = "GhostShieldPlugin";

    @PluginMethod
    public void startShield(PluginCall call) {
        try {
            Activity activity = getActivity();
            // VpnService.prepare needs a Context, so the plugin context is used whenever no
            // activity is attached.
            Context context = activity != null ? activity : getContext();

            // A null result means this app already holds VPN consent; a non-null intent is the
            // system dialog the user must accept first.
            Intent intent = VpnService.prepare(context);
            if (intent != null) {
                // The string must match the name of the @ActivityCallback method below, which
                // receives this same call once the dialog closes.
                startActivityForResult(call, intent, "vpnPermissionCallback");
            } else {
                startVpnService();
                JSObject ret = new JSObject();
                ret.put("active", true);
                // Resolves right after the start intent is sent, before the service has set its
                // running flag, so an immediate getStatus can still report false.
                call.resolve(ret);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startShield exception", t);
            call.reject("Failed to start shield: " + t.getMessage());
        }
    }

    @ActivityCallback
    public void vpnPermissionCallback(PluginCall call, ActivityResult result) {
        try {
            // A null result or any code other than RESULT_OK counts as denial, which resolves
            // rather than rejects so JavaScript can read the error field.
            if (result != null && result.getResultCode() == Activity.RESULT_OK) {
                startVpnService();
                if (call != null) {
                    JSObject ret = new JSObject();
                    ret.put("active", true);
                    call.resolve(ret);
                }
            } else {
                if (call != null) {
                    JSObject ret = new JSObject();
                    ret.put("active", false);
                    ret.put("error", "PERMISSION_DENIED");
                    call.resolve(ret);
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "vpnPermissionCallback exception", t);
            if (call != null) {
                call.reject("Permission callback error: " + t.getMessage());
            }
        }
    }

    @PluginMethod
    public void stopShield(PluginCall call) {
        try {
            // Stop is sent as an intent with action STOP instead of stopService, so the service's
            // onStartCommand runs its own teardown of sockets and the interface.
            Intent intent = new Intent(getContext(), GhostVpnService.class);
            intent.setAction("STOP");
            getContext().startService(intent);

            JSObject ret = new JSObject();
            ret.put("active", false);
            call.resolve(ret);
        } catch (Throwable t) {
            Log.e(TAG, "stopShield exception", t);
            call.reject("Failed to stop shield: " + t.getMessage());
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            // Reads the static volatile flag, true from the service's startShield until its
            // stopShield clears it.
            ret.put("active", GhostVpnService.isRunning());
            call.resolve(ret);
        } catch (Throwable t) {
            call.reject("Failed to get status: " + t.getMessage());
        }
    }

    /**
     * On Android O and later the service is started as a foreground service, which the service
     * confirms with startForeground in onStartCommand. Any failure retries once with plain
     * startService.
     */
    private void startVpnService() {
        try {
            Context ctx = getContext();
            Intent intent = new Intent(ctx, GhostVpnService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startForegroundService failed, falling back to startService", t);
            try {
                getContext().startService(new Intent(getContext(), GhostVpnService.class));
            } catch (Throwable fallbackError) {
                Log.e(TAG, "startService fallback also failed", fallbackError);
                // Rethrown so the calling plugin method's catch rejects the JavaScript call
                // instead of resolving it as active.
                throw fallbackError;
            }
        }
    }
}
