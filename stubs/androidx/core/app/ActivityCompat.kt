// Small working replacement for androidx.core's ActivityCompat (not served here):
// only the permission check that DeviceNetInfo calls, answered by the Context itself.
package androidx.core.app

import android.content.Context

object ActivityCompat {
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
