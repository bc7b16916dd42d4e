// Stand-in for the phone's VPN facility, which Robolectric lacks: a shadow of VpnService.Builder with the
// members ProxyVpnService calls beside the plain setters. As on a phone, establish gives a tunnel (here a
// real descriptor on /dev/null) only once the user has consented, that is when VpnService.prepare answers null.
package stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Ignores its arguments and returns the builder; Android's addAddress validates and records
     * the address.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = builder

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) null
        else ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
