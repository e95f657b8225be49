package com.heytap.nearx.tap

import app.service.ICoreService

/** The SDK's core service. */
class CoreService : ICoreService
