// Stand-in for the device's TUN interface, which Robolectric (the Android host here) does not
// have: a shadow of VpnService.Builder that keeps what the builder was given and, on establish(),
// answers a ParcelFileDescriptor on a named pipe, the TUN device, whose other end a caller writes
// into as the device's traffic.
package com.example.tizlink.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder builder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    public File tun;

    /** The builder that established the newest interface, or null. */
    public static ShadowVpnServiceBuilder lastEstablished() {
        return lastEstablished;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Unchecked; the real builder throws IllegalArgumentException when the MTU is not
        // positive.
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Unchecked; the real builder throws IllegalArgumentException for a bad address or prefix
        // length.
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    // As on a device, allowed and disallowed applications cannot be mixed.
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        if (!disallowedApplications.isEmpty()) throw new UnsupportedOperationException("disallowed applications are set");
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        if (!allowedApplications.isEmpty()) throw new UnsupportedOperationException("allowed applications are set");
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        tun = File.createTempFile("tun", null);
        tun.delete();
        tun.deleteOnExit();
        if (new ProcessBuilder("mkfifo", tun.getPath()).inheritIO().start().waitFor() != 0) {
            throw new IOException("mkfifo failed for " + tun);
        }
        lastEstablished = this;
        // Never null here; the real establish returns null when the app is not prepared.
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
