package app.cloud.sdk.config.stat

import com.heytap.common.Logger

/** Follows one config task for the statistics: the last step reached, its path and the errors met. */
class TaskReporter(private val logger: Logger?, private val configId: String) {
    /**
     * 0 until a step is reported. path keeps the last path given, even after later steps reported
     * without one.
     */
    var step = 0
        private set
    var path: String? = null
        private set
    val errors = mutableListOf<Throwable>()

    fun reportStep(step: Int) {
        this.step = step
        logger?.debug("TaskReporter", "$configId: step $step")
    }

    fun reportStepWithPath(step: Int, path: String) {
        reportStep(step)
        this.path = path
    }

    /**
     * Each error is logged with the step that was current when it was reported.
     */
    fun reportError(error: Throwable) {
        errors += error
        logger?.error("TaskReporter", "$configId: step $step failed", error)
    }
}
