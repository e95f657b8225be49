package httpdns.core

/** The outcome of a connection to an ALLNET address. */
class ReportResult {
    private var retry = false
    private var success = false
    /**
     * Never null: error() is empty until setError is called.
     */
    private var error = ""

    fun setRetry(retry: Boolean) {
        this.retry = retry
    }

    fun setSuccess(success: Boolean) {
        this.success = success
    }

    fun setError(error: String) {
        this.error = error
    }

    fun isRetry() = retry

    fun isSuccess() = success

    fun error() = error
}
