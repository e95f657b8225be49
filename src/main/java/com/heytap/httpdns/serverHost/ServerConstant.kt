package com.heytap.httpdns.serverHost

object ServerConstant {
    /** The lookup path; ALLNET asks it with f=json. */
    object ServerUrls {
        @JvmStatic
        fun url() = "/getDnsList"

        /**
         * Unit sets are asked for at the same path as addresses.
         */
        @JvmStatic
        fun dnUnitSetPath() = url()
    }
}
