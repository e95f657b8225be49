package plugin.file.task

import app.cloud.sdk.config.api.StepTask

/** Runs a step task and gives its result. */
open class TaskLogic<I, O>(private val task: StepTask<I, O>) {
    /**
     * Runs the task again on each call; nothing is cached.
     */
    fun process(): O = task.execute()
}
