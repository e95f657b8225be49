package app.cloud.device

/** The app's channel and build number, sent with each check for config updates. */
class DeviceProps(val channelId: String, val builderNum: String)
