package base.common.cloud.net

/** An HTTP reply: its status code, headers and body (null when the server sent none). */
class HttpResponse(val code: Int, val headers: Map<String, List<String>>, val body: ByteArray?) {
    /**
     * Only 2xx counts; a 304 or any other 3xx is not a success.
     */
    val isSuccess get() = code in 200..299
}
