package app.security.codec

// The hex MD5 of a text: the cloud-config library's HashUtil under the name buildDeviceId calls.
typealias HashUtils = lib.core.cloud.config.util.HashUtil
