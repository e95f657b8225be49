/*
 * One config entry of a check for updates, with its protobuf adapter.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.ProtoAdapter
import okio.ByteString

/** One config in a check for updates: its code, type (1 database, 2 file, 3 directory) and version. */
data class CheckUpdateConfigItem @JvmOverloads constructor(
    val config_code: String? = null,
    val type: Int? = null,
    val version: Int? = null,
    val unknownFields: ByteString = ByteString.EMPTY
) {
    companion object {
        /**
         * Fields are listed in tag order 1 to 3. Decode hands create the three values followed by
         * the unknown fields, so index 3 is the ByteString, and a tag missing from the bytes gives
         * null.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigItem> = BeanAdapter(
            CheckUpdateConfigItem::class,
            listOf(ProtoAdapter.STRING, ProtoAdapter.INT32, ProtoAdapter.INT32),
            { listOf(it.config_code, it.type, it.version, it.unknownFields) }
        ) { CheckUpdateConfigItem(it[0] as String?, it[1] as Int?, it[2] as Int?, it[3] as ByteString) }
    }
}
