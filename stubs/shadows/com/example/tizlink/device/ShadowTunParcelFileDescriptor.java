// Stand-in for the device's descriptor calls on the TUN interface: Robolectric's own shadow copies
// a file to "dup" it, which a pipe cannot be. Here dup opens the same pipe again through
// /proc/self/fd, and detachFd hands the raw descriptor over and keeps it from being closed.
package com.example.tizlink.device;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunParcelFileDescriptor extends ShadowParcelFileDescriptor {
    // Descriptors handed over by detachFd: kept reachable so that no cleaner closes them.
    private static final List<FileDescriptor> DETACHED = new CopyOnWriteArrayList<>();

    @Implementation
    protected static ParcelFileDescriptor dup(FileDescriptor fd) throws IOException {
        int number = ReflectionHelpers.getField(fd, "fd");
        // Always opened read-write, whatever the original's mode; a real dup keeps the original's
        // access mode and shares its file offset.
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + number), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Implementation
    protected int detachFd() {
        DETACHED.add(getFileDescriptor());
        return getFd();
    }
}
