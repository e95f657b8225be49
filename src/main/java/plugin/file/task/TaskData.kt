package plugin.file.task

import com.heytap.nearx.cloudconfig.bean.LocalConfig

/** A config's download handed to the next task: the config, whether it came, and the file it came to. */
class TaskData(private val config: LocalConfig?, private val success: Boolean, private val path: String?) {
    /**
     * config and path are nullable, whatever success says.
     */
    fun configData() = config
    fun isSuccess() = success
    fun filePath() = path
}
