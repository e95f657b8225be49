package base.common.cloud.net

/** A GET request: its url, headers and connect and read timeouts in milliseconds (0: none). */
class HttpRequest private constructor(
    val url: String,
    val headers: Map<String, String>,
    val connectTimeout: Int,
    val readTimeout: Int
) {
    /**
     * Defaults are an empty url and timeouts of 0, which means none.
     */
    class Builder {
        private var url = ""
        private val headers = mutableMapOf<String, String>()
        private var connectTimeout = 0
        private var readTimeout = 0

        fun url(url: String) = apply { this.url = url }

        /**
         * Adding the same name again replaces the earlier value.
         */
        fun addHeader(name: String, value: String) = apply { headers[name] = value }

        /** A GET sends no body, so [writeTimeout] has nothing to bound. */
        fun timeout(connectTimeout: Int, readTimeout: Int, writeTimeout: Int) = apply {
            this.connectTimeout = connectTimeout
            this.readTimeout = readTimeout
        }

        /**
         * Headers are copied, so later addHeader calls do not change requests already built.
         */
        fun build() = HttpRequest(url, headers.toMap(), connectTimeout, readTimeout)
    }
}
