package app.cloud

/** The retry settings and counters a request carries as its tag. */
class RetryTag @JvmOverloads constructor(
    var followRedirect: RetryOption = RetryOption.NONE,
    var followRedirectSecondary: RetryOption = RetryOption.NONE,
    var retryOnConnectFailure: RetryOption = RetryOption.NONE
) {
    /** Retries made on 389. */
    val retryCounter = Counter()

    /** Retries made on 399. */
    val retry399Counter = Counter()

    /**
     * Null until the client records a response.
     */
    private var statusCode: Int? = null

    /** The status code of the request's last response, set by the client. */
    fun statusCode(): Int? = statusCode

    fun setStatusCode(code: Int) {
        statusCode = code
    }

    /**
     * Volatile makes each set visible to other threads; reading the count and then setting it are
     * still two separate steps.
     */
    class Counter {
        @Volatile
        private var count = 0

        fun count(): Int = count

        fun setCount(count: Int) {
            this.count = count
        }
    }
}
