// Stand-in for the MoPub SDK (com.mopub:mopub-sdk 5.18.0, not served here), package com.mopub.common.logging: only the members the adapters use.
package com.mopub.common.logging

object MoPubLog {
    enum class LogLevel { DEBUG, NONE }
}
