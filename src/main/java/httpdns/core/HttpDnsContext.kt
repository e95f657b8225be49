/*
 * Bundles the context, logger, preferences, component lookup and executor that HTTPDNS classes
 * receive together. Several accessors return one object under different names; executor,
 * getExecutor and ioExecutor all give the same ExecutorService, so I/O work shares its threads.
 */
package httpdns.core

import android.content.Context
import android.content.SharedPreferences
import com.heytap.common.Logger
import com.heytap.common.api.ComponentLookup
import java.util.concurrent.ExecutorService

/** What every HTTPDNS part shares: context, logger, preferences, device facts and executor. */
class HttpDnsContext(
    private val context: Context,
    private val logger: Logger,
    private val spConfig: SharedPreferences,
    private val componentLookup: ComponentLookup,
    private val executor: ExecutorService
) {
    fun context() = context

    fun logger() = logger

    fun getLogger() = logger

    fun spConfig() = spConfig

    fun getSharedPreferences() = spConfig

    fun deviceInfo() = componentLookup

    fun executor() = executor

    fun getExecutor() = executor

    fun ioExecutor() = executor
}
