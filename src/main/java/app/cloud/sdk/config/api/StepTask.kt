package app.cloud.sdk.config.api

/** One step of a config task: turns its input [I] into [O]. */
interface StepTask<I, O> {
    /**
     * Takes no argument: each implementation holds its own input.
     */
    fun execute(): O
}
