/*
 * The device-condition bean of a check for updates and its protobuf adapter, which maps its eleven
 * fields to tags 1 to 11.
 */
package com.heytap.nearx.cloudconfig.bean

import com.squareup.wire.ProtoAdapter
import okio.ByteString

/** The device and app values that a check for updates is matched against. */
data class SystemCondition @JvmOverloads constructor(
    val brand: String? = null,
    val sdk_version: Int? = null,
    val model: String? = null,
    val rom_version: String? = null,
    val os_version: String? = null,
    val android_version: String? = null,
    val os_version_code: Int? = null,
    val channel: String? = null,
    val region: String? = null,
    val app_version_code: Int? = null,
    val platform_type: Int? = null,
    val unknownFields: ByteString = ByteString.EMPTY
) {
    companion object {
        /**
         * s and i only shorten the adapter list, whose order gives the tags: brand is tag 1
         * (string), sdk_version is 2 (int32), os_version_code is 7 (int32) and platform_type is 11
         * (int32).
         */
        @JvmField
        val ADAPTER: ProtoAdapter<SystemCondition> = ProtoAdapter.STRING.let { s ->
            ProtoAdapter.INT32.let { i ->
                BeanAdapter(
                    SystemCondition::class, listOf(s, i, s, s, s, s, i, s, s, i, i),
                    {
                        // Same order as the adapters, with the unknown fields appended as the
                        // twelfth entry.
                        listOf(
                            it.brand, it.sdk_version, it.model, it.rom_version, it.os_version, it.android_version,
                            it.os_version_code, it.channel, it.region, it.app_version_code, it.platform_type, it.unknownFields
                        )
                    }
                ) {
                    // Index 11 is the ByteString that decode appends; every field is nullable
                    // because any of them may be missing from the bytes.
                    SystemCondition(
                        it[0] as String?, it[1] as Int?, it[2] as String?, it[3] as String?, it[4] as String?, it[5] as String?,
                        it[6] as Int?, it[7] as String?, it[8] as String?, it[9] as Int?, it[10] as Int?, it[11] as ByteString
                    )
                }
            }
        }
    }
}
