// Stand-in for the Kidoz SDK's listener interfaces (com.kidoz.sdk.api.interfaces, Kidoz 8.9.2, not served here): only the members the adapters use.
package com.kidoz.sdk.api.interfaces

interface SDKEventListener {
    fun onInitSuccess()
    fun onInitError(error: String)
}
