package httpdns.core

import java.util.concurrent.CopyOnWriteArrayList

/** Tells HTTP clients that a host's addresses changed, so they can drop connections to old ones. */
object EvictNotifier {
    private val listeners = CopyOnWriteArrayList<(String, List<String>) -> Unit>()

    @JvmStatic
    fun addListener(listener: (host: String, ips: List<String>) -> Unit) {
        listeners.add(listener)
    }

    @JvmStatic
    fun notifyIpChanged(host: String, ips: List<String>) {
        // Listeners run on the caller's thread, in the order added; one that throws stops the
        // rest.
        listeners.forEach { it(host, ips) }
    }
}
