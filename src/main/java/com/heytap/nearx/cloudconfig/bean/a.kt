package com.heytap.nearx.cloudconfig.bean

/** A config kept on the device: a() is its id, c() its version; type is 1 database, 2 file, 3 directory. */
data class a(private val configId: String, private val type: Int, private val version: Int) {
    fun a() = configId
    fun c() = version
}
