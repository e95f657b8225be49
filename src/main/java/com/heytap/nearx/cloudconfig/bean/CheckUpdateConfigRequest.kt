/*
 * The check-for-updates request bean and its protobuf adapter: items under tag 1, product id under
 * 2, system condition under 3 and custom params under 4.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.ProtoAdapter
import okio.ByteString

/** A check for updates: the configs held on the device, the product and the device's conditions. */
data class CheckUpdateConfigRequest @JvmOverloads constructor(
    val item_list: List<CheckUpdateConfigItem> = emptyList(),
    val product_id: String? = null,
    val system_condition: SystemCondition? = null,
    val custom_params: Map<String, String> = emptyMap(),
    val unknownFields: ByteString = ByteString.EMPTY
) {
    companion object {
        /**
         * Items and params use repeated and map adapters, which read one element per tag that
         * BeanAdapter then joins; the condition is read as a nested message.
         */
        @JvmField
        val ADAPTER: ProtoAdapter<CheckUpdateConfigRequest> = BeanAdapter(
            CheckUpdateConfigRequest::class,
            listOf(
                CheckUpdateConfigItem.ADAPTER.asRepeated(), ProtoAdapter.STRING, SystemCondition.ADAPTER,
                ProtoAdapter.newMapAdapter(ProtoAdapter.STRING, ProtoAdapter.STRING)
            ),
            { listOf(it.item_list, it.product_id, it.system_condition, it.custom_params, it.unknownFields) }
        ) {
            // A list or map absent from the bytes stays null and falls back to empty; element
            // types are erased, so the casts are unchecked.
            @Suppress("UNCHECKED_CAST")
            CheckUpdateConfigRequest(
                it[0] as List<CheckUpdateConfigItem>? ?: emptyList(), it[1] as String?, it[2] as SystemCondition?,
                it[3] as Map<String, String>? ?: emptyMap(), it[4] as ByteString
            )
        }
    }
}
