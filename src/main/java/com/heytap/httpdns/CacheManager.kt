package com.heytap.httpdns

import java.util.concurrent.ConcurrentHashMap

/** The memory side of a cache whose lasting side is the HTTPDNS database. */
class CacheManager<T> {
    private val memory = MemoryCache<T>()

    fun memoryCache() = memory

    class MemoryCache<T> {
        private val map = ConcurrentHashMap<String, List<T>>()

        /** The entries under key, empty when there are none. */
        fun get(key: String): List<T> = map[key] ?: emptyList()

        fun put(key: String, value: List<T>) {
            map[key] = value
        }

        fun remove(key: String) {
            map.remove(key)
        }

        /**
         * Removing through the key view drops the entries too. evictHost uses it to clear every
         * carrier key of a host.
         */
        fun removeIf(test: (String) -> Boolean) {
            map.keys.removeIf(test)
        }
    }
}
