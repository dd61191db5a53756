// Stand-in for the Unity Ads SDK (com.unity3d.ads:unity-ads 3.7.5, not served here): only the members the adapters use.
package com.unity3d.ads.metadata

import android.content.Context

private val committedMetaData = HashMap<String, Any?>()

open class MetaData(context: Context) {
    private val entries = HashMap<String, Any?>()

    operator fun set(key: String, value: Any?): Boolean {
        entries[key] = value
        return true
    }

    fun commit() {
        synchronized(committedMetaData) { committedMetaData.putAll(entries) }
    }
}

class MediationMetaData(context: Context) : MetaData(context) {
    fun setName(name: String) {
        this["mediation.name"] = name
    }

    fun setVersion(version: String) {
        this["mediation.version"] = version
    }
}
