package app.dns.core.event

/** The call an event belongs to. */
class CallContext(val url: String)
