package com.heytap.httpdns.domainUnit

/** The unit set a host belongs to; expire 0 means it lasts until replaced. */
class DomainUnitEntity(
    var dnUnitSet: String?,
    var expire: Long,
    val host: String,
    val aug: String,
    val adg: String
)
