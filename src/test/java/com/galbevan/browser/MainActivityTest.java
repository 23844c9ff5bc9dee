/*
 * Robolectric tests that launch MainActivity from its launcher intent and call the GhostShield
 * Capacitor plugin the way the web layer does. post() hands a JSON message to the WebView's
 * androidBridge interface, and answer() idles the main looper until the bridge evaluates
 * window.Capacitor.fromNative with the same callback id. getStatus is checked against a real
 * service run with GhostVpnServiceTest's helpers. Starts and stops that the plugin asks for are
 * only recorded by the shadow application as started-service intents, not run. Tests that start
 * the service stop it again, so the proxy port is free for the next test.
 */
package com.galbevan.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private Intent launch;
    /**
     * Counts posted calls, so callback ids run c1, c2 and so on and answer() can tell replies
     * apart.
     */
    private int calls;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // Set before buildActivity, so it is in place when setup() creates the bridge and its
        // WebView.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
        // Taking the intent from the package manager also checks that the manifest's launcher
        // entry resolves to MainActivity.
        launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    @Test
    public void launcherOpensBridgeWithGhostShield() {
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Bridge bridge = activity.getBridge();
        WebView webView = bridge.getWebView();
        assertNotNull(webView);
        assertTrue(bridge.getPlugin("GhostShield").getInstance() instanceof GhostShieldPlugin);
        System.out.println("Bridge loaded " + shadowOf(webView).getLastLoadedUrl());
    }

    /** Posts a GhostShield call to the bridge as the web layer does; returns its callback id. */
    private String post(String method) {
        WebView webView = activity.getBridge().getWebView();
        // The object Capacitor registers under the name androidBridge is its MessageHandler, which
        // web calls are posted to.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Pre-increment, so the first id is "c1".
        String id = "c" + ++calls;
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id
                + "\",\"pluginId\":\"GhostShield\",\"methodName\":\"" + method + "\",\"options\":{}}");
        return id;
    }

    /** Waits for the bridge to answer the call in the WebView and returns the answer's data. */
    private String answer(String id) throws InterruptedException {
        WebView webView = activity.getBridge().getWebView();
        for (int i = 0; i < 500; i++) {
            // Runs the main-thread work that is waiting, including the bridge's delivery of a
            // plugin result. Polls up to 500 times, 10 ms apart.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so a reply for another id, or any later
            // script, means another round.
            if (js != null && js.startsWith("window.Capacitor.fromNative(") && js.contains("\"callbackId\":\"" + id + "\"")) {
                // Keeps the last "data": object, which must contain no braces. For example,
                // ...,"data":{"active":true}}) gives {"active":true}.
                return js.replaceAll(".*\"data\":(\\{[^}]*\\}).*", "$1");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    private String call(String method) throws InterruptedException {
        return answer(post(method));
    }

    private static Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void getStatusFollowsTheService() throws Exception {
        assertEquals("{\"active\":false}", call("getStatus"));
        ServiceController<GhostVpnService> shield = GhostVpnServiceTest.startShield();
        assertEquals("{\"active\":true}", call("getStatus"));
        // Stopped here so the next test can start the proxy on the same port.
        shield.destroy();
        GhostVpnServiceTest.assertStopped();
    }

    @Test
    public void startShieldWithConsentGivenStartsTheService() throws Exception {
        // A null prepare result means consent is already given, so the plugin starts the service
        // without asking.
        ShadowVpnService.setPrepareResult(null);
        assertEquals("{\"active\":true}", call("startShield"));
        // Robolectric records the started service intent but does not run the service.
        assertEquals(GhostVpnService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void startShieldAsksForConsent() throws Exception {
        Intent consent = new Intent("android.net.vpn.PREPARE");
        // A non-null prepare result is the consent screen, which the plugin must start for a
        // result.
        ShadowVpnService.setPrepareResult(consent);
        // A refusal first, then consent, both in the same activity, so a refused call must leave
        // the plugin able to ask again.
        for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
            String id = post("startShield");
            IntentForResult asked = null;
            // The consent request may arrive only after post returns, so it is polled for up to 5
            // s.
            for (int i = 0; i < 500 && asked == null; i++) {
                Thread.sleep(10);
                asked = shadowOf(activity).getNextStartedActivityForResult();
            }
            assertEquals(consent.getAction(), asked.intent.getAction());
            shadowOf(activity).receiveResult(asked.intent, result, null);
            if (result == Activity.RESULT_OK) {
                assertEquals("{\"active\":true}", answer(id));
                assertEquals(GhostVpnService.class.getName(), nextStartedService().getComponent().getClassName());
            } else {
                assertEquals("{\"active\":false,\"error\":\"PERMISSION_DENIED\"}", answer(id));
                // A refusal must start no service at all.
                assertNull(nextStartedService());
            }
        }
    }

    @Test
    public void stopShieldSendsStopToTheService() throws Exception {
        ServiceController<GhostVpnService> shield = GhostVpnServiceTest.startShield();
        // stopShield answers at once and sends the service an intent with action STOP.
        assertEquals("{\"active\":false}", call("stopShield"));
        Intent stop = nextStartedService();
        assertEquals("STOP", stop.getAction());
        // Delivering that same intent to the running service must turn it off, so plugin and
        // service agree on the action name.
        shield.withIntent(stop).startCommand(0, 2);
        GhostVpnServiceTest.assertStopped();
        shield.destroy();
    }
}
