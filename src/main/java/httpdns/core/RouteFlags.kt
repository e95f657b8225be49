package httpdns.core

/** The flags lookup interceptors set on a request for the ones after them. */
object RouteFlags {
    /**
     * Changing a key string breaks every interceptor that reads that flag.
     */
    @JvmStatic
    fun whiteListKey() = "route_white_list"

    @JvmStatic
    fun forceLocalDnsKey() = "route_force_local_dns"

    @JvmStatic
    fun dnUnitSetKey() = "route_dn_unit_set"
}
