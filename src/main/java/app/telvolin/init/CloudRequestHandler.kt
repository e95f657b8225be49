package app.telvolin.init

import com.heytap.common.iinterface.IRequestHandler
import lib.core.cloud.config.retry.IRetryPolicy
import java.io.IOException

/** The cloud client's request handler: tries a failed fetch again, up to [TRIES] times in all. */
class CloudRequestHandler(private val handler: IRequestHandler) : IRequestHandler, IRetryPolicy {
    override fun request(url: String): ByteArray {
        var failure: IOException? = null
        // TRIES 2 means one retry. Only IOException is retried; other exceptions pass straight
        // out.
        repeat(TRIES) {
            try {
                return handler.request(url)
            } catch (e: IOException) {
                failure = e
            }
        }
        // Reached only when every try failed, so failure holds the last IOException; this needs
        // TRIES of at least 1.
        throw failure!!
    }

    companion object {
        const val TRIES = 2
    }
}
