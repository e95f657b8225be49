package com.heytap.common

/** Where an address came from: the system resolver, HTTPDNS or ALLNET. */
enum class ResolveType(private val code: Int) {
    TYPE_LOCAL(1),
    TYPE_HTTP(2),
    TYPE_HTTP_ALLNET(3);

    /**
     * value and getValue return the same code, 1 to 3.
     */
    fun value() = code

    fun getValue() = code
}
