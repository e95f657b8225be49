/*
 * A plugin manifest bean and its protobuf adapter: a repeated plugin entry under tag 1, each a
 * nested message of name (tag 1) and MD5 (tag 2).
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.ProtoAdapter
import okio.ByteString

/** The manifest shipped in a plugin package: each plugin file's name and MD5. */
data class TapManifest(
    val pluginList: List<PluginInfo> = emptyList(),
    val unknownFields: ByteString = ByteString.EMPTY
) {
    data class PluginInfo(
        val pluginName: String? = null,
        val md5: String? = null,
        val unknownFields: ByteString = ByteString.EMPTY
    ) {
        companion object {
            /**
             * Index 2 is the unknown fields that decode appends after the two strings.
             */
            @JvmField
            val ADAPTER: ProtoAdapter<PluginInfo> = BeanAdapter(
                PluginInfo::class, listOf(ProtoAdapter.STRING, ProtoAdapter.STRING),
                { listOf(it.pluginName, it.md5, it.unknownFields) }
            ) { PluginInfo(it[0] as String?, it[1] as String?, it[2] as ByteString) }
        }
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<TapManifest> = BeanAdapter(
            TapManifest::class, listOf(PluginInfo.ADAPTER.asRepeated()),
            { listOf(it.pluginList, it.unknownFields) }
        ) {
            // Each plugin arrives under its own tag 1 and BeanAdapter joins them; a manifest with
            // no plugins decodes to null and becomes an empty list.
            @Suppress("UNCHECKED_CAST")
            TapManifest(it[0] as List<PluginInfo>? ?: emptyList(), it[1] as ByteString)
        }
    }
}
