package host

import android.content.Intent
import android.content.ServiceConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Robolectric lists a bound intent among the started services; on Android a bind only creates the
 * service. This shadow keeps each bound intent, so that the host tells a bind from a start by the
 * intent itself (robolectric.properties names it).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class BindingContext : ShadowContextImpl() {
    @Implementation
    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        boundIntents.add(intent)
        return super.bindService(intent, connection, flags)
    }

    companion object {
        val boundIntents: MutableSet<Intent> = Collections.newSetFromMap(IdentityHashMap())
    }
}
