package net.client.common.api

import java.net.URI

/** Parses a url into scheme and port; ExtDns registers the default one as a HeyCenter service. */
interface IUrlParse {
    fun parse(url: String): ParsedUrl?

    class ParsedUrl(private val scheme: String, private val port: Int) {
        fun scheme() = scheme

        /** The url's port, or the scheme's default when it names none. */
        fun port() = port
    }

    object Default : IUrlParse {
        override fun parse(url: String): ParsedUrl? {
            // A malformed url gives null instead of throwing.
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            val scheme = uri.scheme?.lowercase() ?: return null
            return ParsedUrl(scheme, if (uri.port >= 0) uri.port else if (scheme == "https") 443 else 80)
        }
    }
}
