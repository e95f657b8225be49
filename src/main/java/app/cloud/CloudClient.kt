/*
 * Keeps the newest parsed config of each registered type and delivers it to that type's observers.
 * Building the client maps each type to its server code. Configs already kept in storage are then
 * parsed and cached before the centre handler receives the client. checkUpdate sends each code
 * with its stored version, fetches each newer body, writes it to the path storage gives and hands
 * it to load. load parses the body, records the version, caches the config and notifies the
 * observers; events are sampled through stat.
 */
package app.cloud

import android.content.Context
import app.checkupdate.request.CheckUpdateClient
import app.checkupdate.request.CloudConfigStorage
import app.cloud.device.DeviceProps
import base.common.cloud.net.HttpClient
import com.heytap.common.Logger
import com.heytap.common.iinterface.IRequestHandler
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import device.props.UpdateConditions
import lib.core.cloud.config.retry.IRetryPolicy
import java.io.File
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The front of the cloud-config part: checks for newer configs through [CheckUpdateClient],
 * fetches their bodies through the request handler, keeps them through [CloudConfigStorage] and
 * hands each to the observers of its type.
 */
class CloudClient private constructor(context: Context, builder: Builder) {

    /** Names the server code of each config type and reads its body. */
    interface ConfigHandler {
        /**
         * Called once per registered type while the client is built; the code returned keys
         * versions, file paths and server replies.
         */
        fun configCode(type: Class<*>): String
        fun parse(type: Class<*>, body: String): Any
    }

    interface StatHandler {
        fun onStat(event: String, values: Map<String, String>)
    }

    interface CenterHandler {
        fun onCreated(client: CloudClient)
    }

    val productId = builder.productId
    private val logger = Logger(builder.logLevel)
    private val statHandler = builder.statHandler
    private val sampleRatio = builder.sampleRatio
    private val requestHandler = builder.requestHandler
    private val configHandler = builder.configHandler
    /**
     * When two types get the same code, lookups by code pick the first registered type. With no
     * types registered the config handler is never called here.
     */
    private val codes: Map<Class<*>, String> =
        builder.configTypes.associateWith { configHandler!!.configCode(it) }
    private val env = builder.env
    private val conditions = UpdateConditions(
        channel = builder.deviceProps.channelId, region = builder.area,
        customParams = mapOf("builder_num" to builder.deviceProps.builderNum)
    )
    private val storage = CloudConfigStorage(
        context, productId, "", conditions.toString(), logger,
        requestHandler as? IRetryPolicy ?: object : IRetryPolicy {}
    )
    private val updateClient = CheckUpdateClient(HttpClient(), logger, env.url, productId, conditions)
    private val configs = ConcurrentHashMap<Class<*>, Any>()
    private val observers = ConcurrentHashMap<Class<*>, MutableList<(Any) -> Unit>>()

    init {
        // the newest kept copy of each config is delivered until the server has a newer one
        for (local in storage.listLocalConfigs()) {
            // Kept configs whose id matches no registered code are skipped.
            val type = codes.entries.firstOrNull { it.value == local.configId }?.key ?: continue
            load(type, local.version)
        }
        // Runs after the kept configs are loaded, so whoever receives the client can observe them
        // at once.
        builder.centerHandler?.onCreated(this)
    }

    /** The config version the server last reported for the product. */
    fun productVersion(): Int = storage.getProductVersion()

    /** Calls [observer] with the config of [type] now, if one is kept, and with each newer one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> observe(type: Class<T>, observer: (T) -> Unit) {
        val wrapped = { config: Any -> observer(config as T) }
        // The observer is registered before the cache is read, so a config loaded in between still
        // reaches it, at worst twice.
        observers.getOrPut(type) { CopyOnWriteArrayList() }.add(wrapped)
        configs[type]?.let(wrapped)
    }

    /** Asks the server for newer versions of the registered configs; true when one was taken. */
    fun checkUpdate(): Boolean {
        // Each code is sent with type 2, the same file type used for its path, and with the
        // version storage last recorded for it.
        val items = codes.values.map { CheckUpdateConfigItem(it, 2, storage.getConfigVersion(it)) }
        val response = updateClient.checkUpdate(items, 0)
        stat("check_update", mapOf("code" to "${response.code}", "items" to "${response.item_list.size}"))
        var updated = false
        for (item in response.item_list) {
            // Items with an unknown code or no version are passed over; a failed fetch is logged
            // and the next item is tried.
            val type = codes.entries.firstOrNull { it.value == item.config_code }?.key ?: continue
            val version = item.version ?: continue
            val body = try {
                requestHandler!!.request("${env.configUrl}/${item.config_code}/$version")
            } catch (e: Exception) {
                logger.warn(TAG, "fetch of ${item.config_code}@$version failed", e)
                continue
            }
            // The body is written under the new version's path before load reads it back from
            // there.
            File(storage.configFilePath(item.config_code!!, version, 2)).writeBytes(body)
            // load comes first so it runs for every item; written as updated || load, it would be
            // skipped once updated is true.
            updated = load(type, version) || updated
        }
        response.product_max_version?.let { storage.setProductVersion(it) }
        return updated
    }

    /**
     * Returns false and changes nothing but the deleted file when the body cannot be read or
     * parsed.
     */
    private fun load(type: Class<*>, version: Int): Boolean {
        val code = codes.getValue(type)
        val file = File(storage.configFilePath(code, version, 2))
        val config = try {
            configHandler!!.parse(type, file.readText())
        } catch (e: Exception) {
            logger.warn(TAG, "config $code@$version unreadable", e)
            file.delete() // the kept version stays the newest
            return false
        }
        // The version and cache are set before observers run, so an observe call made inside an
        // observer gets the new config.
        storage.setConfigVersion(code, version)
        configs[type] = config
        observers[type]?.forEach { it(config) }
        stat("config_loaded", mapOf("code" to code, "version" to "$version"))
        return true
    }

    private fun stat(event: String, values: Map<String, String>) {
        // sampleRatio is a percentage: nextInt(100) gives 0 to 99, so 100 reports every event, 30
        // about three in ten and 0 none. product_id is added, overriding any same-named value.
        if (random.nextInt(100) < sampleRatio) statHandler?.onStat(event, values + ("product_id" to productId))
    }

    class Builder {
        internal var area = ""
        internal var productId = ""
        internal var env = CloudEnv.RELEASE
        internal var logLevel = Logger.LogLevel.LEVEL_INFO
        internal var deviceProps = DeviceProps("", "")
        internal var statHandler: StatHandler? = null
        internal var sampleRatio = 100
        internal var centerHandler: CenterHandler? = null
        internal var requestHandler: IRequestHandler? = null
        internal var configHandler: ConfigHandler? = null
        internal var configTypes: List<Class<*>> = emptyList()

        fun setArea(area: String) = apply { this.area = area }
        fun setProductId(productId: String) = apply { this.productId = productId }
        fun setEnv(env: CloudEnv) = apply { this.env = env }
        fun setLogLevel(level: Logger.LogLevel) = apply { logLevel = level }
        fun setDeviceProps(props: DeviceProps) = apply { deviceProps = props }
        fun setStatHandler(handler: StatHandler, sampleRatio: Int) = apply {
            statHandler = handler
            this.sampleRatio = sampleRatio
        }
        fun setCenterHandler(handler: CenterHandler) = apply { centerHandler = handler }
        fun setRequestHandler(handler: IRequestHandler) = apply { requestHandler = handler }
        fun setConfigHandler(handler: ConfigHandler, vararg types: Class<*>) = apply {
            configHandler = handler
            configTypes = types.toList()
        }

        /**
         * setConfigHandler must come before build when types are registered, since building asks
         * the handler for each code.
         */
        fun build(context: Context) = CloudClient(context, this)
    }

    private companion object {
        const val TAG = "CloudClient"
        val random = Random()
    }
}
