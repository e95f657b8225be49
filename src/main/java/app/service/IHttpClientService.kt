package app.service

import android.content.Context
import com.heytap.common.Logger

/** The HTTP client service, shared by every centre. */
interface IHttpClientService

/**
 * Holds only the context and logger; the interface declares no methods.
 */
class HttpClientServiceImpl(val context: Context, val logger: Logger) : IHttpClientService
