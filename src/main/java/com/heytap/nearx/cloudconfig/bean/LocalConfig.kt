package com.heytap.nearx.cloudconfig.bean

/** A config kept on the device: its id and version; type is 1 database, 2 file, 3 directory. */
data class LocalConfig(val configId: String, private val type: Int, val version: Int)
