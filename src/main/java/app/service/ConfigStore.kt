package app.service

import android.content.Context
import com.heytap.common.Logger
import com.heytap.common.api.ComponentLookup

/** The device facts the centre keeps for HTTPDNS (HttpDnsCore looks it up as ComponentLookup). */
typealias ConfigStore = ComponentLookup

class ConfigStoreImpl(context: Context, logger: Logger, heyTapId: String) :
    ConfigStore by ComponentLookup.Device(context)
