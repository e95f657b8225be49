package com.heytap.common.iinterface

import java.io.IOException

/** Fetches a url's body for the cloud client. */
interface IRequestHandler {
    /**
     * Returns the whole body as bytes; a failure is signalled by throwing.
     */
    @Throws(IOException::class)
    fun request(url: String): ByteArray
}
