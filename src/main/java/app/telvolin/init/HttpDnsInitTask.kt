package app.telvolin.init

import httpdns.core.HttpDnsCore

/** Loads HTTPDNS's stored white list once the centre has started it. */
class HttpDnsInitTask(private val httpDns: HttpDnsCore) : Runnable {
    /**
     * The whole task: whichever executor runs it performs the reload.
     */
    override fun run() = httpDns.reloadWhiteList()
}
