package app.cloud

/** A per-request retry or redirect switch: NONE leaves the choice to the client. */
enum class RetryOption { NONE, TRUE, FALSE }
