// Stand-in for the Kidoz SDK's EventBus event (com.kidoz.sdk.api.general, Kidoz 8.9.2, not served here): only the members the adapters use.
package com.kidoz.sdk.api.general

class EventMessage(val messageType: MessageType, val additionalParam: Any? = null) {
    enum class MessageType { INIT_SDK, INIT_SDK_FAIL_NO_SERVER_RESULT, INIT_SDK_FAIL_VALIDATION_EXCEPTION }
}
