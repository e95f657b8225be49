package com.heytap.config

/** A cache of configs handed to the HTTPDNS server client (the app trace implements it). */
interface ConfigCache
