package stubs.host

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Stand-in for the device's `open(2)` on a directory, which Robolectric's libcore lacks (it opens
 * paths as files and answers EIO for a directory). A directory opens to a descriptor of its own,
 * as on the device; fsync and close on it are the host's no-ops. Files open as Robolectric opens them.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DirectoryOpenLinux : ShadowLinux() {
    @Implementation
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
