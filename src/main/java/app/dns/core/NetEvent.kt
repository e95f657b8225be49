package app.dns.core

/** The events the HTTP client fires to HeyCenter's listeners. */
enum class NetEvent {
    /**
     * The only value, so a listener never sees any other event.
     */
    CONNECTION_FAILED
}
