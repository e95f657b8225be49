/*
 * The check-for-updates response bean and its protobuf adapter: code under tag 1, items under 2,
 * product max version under 3 and message under 4.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.ProtoAdapter
import okio.ByteString

/** The answer to a check for updates: a code and each asked-for config held in a newer version. */
data class CheckUpdateConfigResponse @JvmOverloads constructor(
    val code: Int? = null,
    val item_list: List<CheckUpdateConfigItem> = emptyList(),
    val product_max_version: Int? = null,
    val msg: String? = null,
    val unknownFields: ByteString = ByteString.EMPTY
) {
    companion object {
        /**
         * The adapters, the entries of values and the indices in create all follow one order;
         * changing one alone breaks decoding.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigResponse> = BeanAdapter(
            CheckUpdateConfigResponse::class,
            listOf(ProtoAdapter.INT32, CheckUpdateConfigItem.ADAPTER.asRepeated(), ProtoAdapter.INT32, ProtoAdapter.STRING),
            { listOf(it.code, it.item_list, it.product_max_version, it.msg, it.unknownFields) }
        ) {
            // Items absent from the reply decode to null and become an empty list; index 4 holds
            // the unknown fields.
            @Suppress("UNCHECKED_CAST")
            CheckUpdateConfigResponse(
                it[0] as Int?, it[1] as List<CheckUpdateConfigItem>? ?: emptyList(), it[2] as Int?, it[3] as String?,
                it[4] as ByteString
            )
        }
    }
}
