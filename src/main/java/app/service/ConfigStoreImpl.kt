package app.service

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.api.ComponentLookup

/** The device facts the centre keeps for HTTPDNS, registered as the ComponentLookup HttpDnsCore looks up. */
class ConfigStoreImpl(context: Context, logger: Logger, heyTapId: String) :
    ComponentLookup by ComponentLookup.Device(context)
