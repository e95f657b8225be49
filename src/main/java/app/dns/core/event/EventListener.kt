package app.dns.core.event

import app.dns.core.NetEvent

/** Hears the events HeyCenter fires. */
interface EventListener {
    /**
     * What obj holds depends on the event.
     */
    fun onEvent(event: NetEvent, call: CallContext, vararg obj: Any)
}
