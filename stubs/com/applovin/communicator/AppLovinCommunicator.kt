// Stand-in for the AppLovin SDK communicator (com.applovin:applovin-sdk 10.3.3, not served here): only the members the adapters use.
package com.applovin.communicator

interface AppLovinCommunicatorSubscriber {
    fun getCommunicatorId(): String
    fun onMessageReceived(message: AppLovinCommunicatorMessage?)
}

class AppLovinCommunicatorMessage
