package com.galbevan.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private Intent launch;

    @Before
    public void launch() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Context context = RuntimeEnvironment.getApplication();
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
}
