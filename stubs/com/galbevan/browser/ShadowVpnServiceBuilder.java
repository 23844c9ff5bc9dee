/*
 * Records addresses, routes and DNS servers as strings, without the checks of the real builder,
 * which throws IllegalArgumentException for an invalid address or prefix.
 */
package com.galbevan.browser;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder. The real builder
 * parses addresses with a libcore call that a JVM lacks and asks the system for the interface; this one
 * records what the service configured and hands back the read end of a pipe as the interface.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    static final List<String> configured = new CopyOnWriteArrayList<>();

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        configured.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        configured.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        configured.add("dns " + address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        configured.add("session " + config.session);
        configured.add("proxy " + config.proxyInfo.getHost() + ":" + config.proxyInfo.getPort());
        return ParcelFileDescriptor.createPipe()[0];
    }
}
