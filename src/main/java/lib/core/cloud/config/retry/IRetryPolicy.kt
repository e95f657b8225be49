package lib.core.cloud.config.retry

/** How failed config checks are retried; a storage hands on the one it was given. */
interface IRetryPolicy
