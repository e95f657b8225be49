package app.httpdns.core

import android.content.Context
import com.heytap.common.Logger
import httpdns.core.DnsDao

object HttpDnsFactory {
    /**
     * A nested object, so Java calls it as HttpDnsFactory.Builder.create.
     */
    object Builder {
        /** Opens the HTTPDNS database; dbName already names the user's file, userId is not added. */
        @JvmStatic
        fun create(context: Context, logger: Logger, dbName: String, userId: String): DnsDao =
            DnsDao(context, logger, dbName)
    }
}
