/*
 * Turns a downloaded plugin package into a verified manifest. It un-gzips the download into a temp
 * file, unpacks that into a directory keyed by config id and version, reads the TapManifest there,
 * and checks every other file's MD5 against the list the manifest declares. Any rejection yields
 * an empty TapManifest instead of throwing. The writeInProgress flag is set by extractPlugin when
 * it claims extraction and cleared by loadManifest once the outcome is known. execute runs this
 * path directly, while getManifest goes through the lazily built ManifestLogic.
 */
package plugin.file.task

import app.cloud.sdk.config.api.DirConfig
import app.cloud.sdk.config.api.StepTask
import app.cloud.sdk.config.stat.TaskReporter
import app.cloud.sdk.config.util.FileUtils
import com.heytap.nearx.cloudconfig.bean.TapManifest
import java.io.File
import java.io.FileFilter
import java.sql.SQLException
import java.util.concurrent.atomic.AtomicBoolean
import okio.GzipSource
import okio.buffer
import okio.sink
import okio.source

class PluginFileHandlerTask(
    private val dirConfig: DirConfig,
    private val data: TaskData,
    private val reporter: TaskReporter?
) : StepTask<TaskData, TapManifest> {

    private val writeInProgress = AtomicBoolean(false)

    private val configItem by lazy {
        // Throws when the task data has no config data; extractPlugin reads it first, so a missing
        // config surfaces there.
        data.configData()!!
    }

    private val logic by lazy { LogicFactory(this)() }

    private fun extractPlugin(taskData: TaskData): File {
        // The temp file and the unpack directory share config id and version but differ in the
        // third configPath argument (2 versus 3).
        val tempPath =
            dirConfig.configPath("${configItem.configId}_plugin_temp", configItem.version, 2)
        val tempFile = File(tempPath)

        val directoryPath =
            dirConfig.configPath(configItem.configId, configItem.version, 3)
        val directoryFile = File(directoryPath)
        // Created up front, so a skipped or failed extraction still returns an existing, possibly
        // empty directory, which loadManifest turns into an empty manifest.
        if (!directoryFile.exists()) {
            directoryFile.mkdirs()
        }
        if (taskData.isSuccess()) {
            reporter?.reportStep(2)
            // Another call is already extracting: drop the downloaded file and hand back the temp file
            if ((!writeInProgress.compareAndSet(false, true)) && tempFile.exists()) {
                val srcFile = File(taskData.filePath())
                if (srcFile.exists()) {
                    srcFile.delete()
                }
                return tempFile
            }
            try {
                // Un-gzip the downloaded file into the temp file, then unpack it into the plugin directory
                val bufferedSink = tempFile.sink().buffer()
                // A null download path throws inside the try, gets reported, and the directory is
                // returned.
                val source = GzipSource(File(taskData.filePath()!!).source())
                // use closes both the source and the sink even when writeAll throws.
                source.use {
                    bufferedSink.use {
                        it.writeAll(source)
                        it.flush()
                    }
                }
                File(taskData.filePath()).delete()
                // The temp file is kept when unzip reports failure.
                if (FileUtils.unzip(tempFile, directoryFile, reporter)) {
                    tempFile.delete()
                }
                return directoryFile
            } catch (e: Exception) {
                // Copy and unpack failures are only reported; control falls through and the
                // directory, possibly incomplete, is returned.
                reporter?.reportError(e)
            }
        } else {
            return directoryFile
        }
        return directoryFile
    }

    private fun loadManifest(): TapManifest {
        val directory = extractPlugin(data)
        val md5List = mutableListOf<String>()
        // The labelled run lets the MD5 checks leave early with an empty manifest through
        // return@verify.
        val manifest: TapManifest = run verify@{
            var thisManifest: TapManifest? = null
            if (directory.exists() && directory.isDirectory) {
                // An empty or unreadable manifest file leaves the manifest null, and it is
                // replaced by an empty one below.
                val manifestFile = directory.listFiles(MANIFEST_FILE_FILTER)?.firstOrNull()
                if (null != manifestFile && manifestFile.canRead()) {
                    val fileBytes = manifestFile.readBytes()
                    thisManifest =
                        if (fileBytes.isNotEmpty()) {
                            TapManifest.ADAPTER.decode(fileBytes)
                        } else {
                            null
                        }
                }
                if (null == thisManifest) {
                    thisManifest = TapManifest()
                }

                val infoList = thisManifest?.pluginList
                // A manifest that lists no plugins skips verification and is replaced by an empty
                // one.
                if (!infoList.isNullOrEmpty()) {
                    // Every plugin listed in the manifest must declare its MD5
                    infoList.forEach {
                        val md5InManifest = it.md5
                        if (md5InManifest.isNullOrEmpty()) {
                            reporter?.reportError(RuntimeException("TapManifest中" + it.pluginName + "插件文件MD5值为空...请检查TapManifest文件!"))
                            thisManifest = TapManifest()
                            return@verify thisManifest!!
                        } else md5List.add(md5InManifest)
                    }

                    // Every other file in the directory must match one of the declared MD5 values
                    val files = directory.listFiles()
                    if (files != null) {
                        var md5: String? = null
                        // Each remaining file is hashed in full. For example, with TapManifest,
                        // a.so and b.so present and only a.so's hash listed, verification rejects
                        // at b.so.
                        files.filter { it.name != "TapManifest" }
                            .forEach { file ->
                                val source = file.source()
                                md5 = source.buffer().readByteString().md5().hex()
                                source.close()
                                if (!md5List.contains(md5)) {
                                    // Step -6 and the error, which carries the failing file's hash
                                    // beside the declared list, are reported before the manifest
                                    // is discarded.
                                    reporter?.reportStep(-6)
                                    reporter?.reportError(
                                        RuntimeException(
                                            file.name + "文件MD5值校验失败，" +
                                                    file.name + " MD5：" + md5
                                                    + " PluginInfo MD5：" + md5List
                                                    + " ...请检查插件文件！"
                                        )
                                    )
                                    thisManifest = TapManifest()
                                    return@verify thisManifest!!
                                }
                            }
                    }
                } else {
                    thisManifest = TapManifest()
                }
            } else {
                thisManifest = TapManifest()
            }
            thisManifest!!
        }
        // Only a non-empty manifest with an existing directory clears the flag on this branch and
        // reports step 3, then step 4 with the directory path.
        if (manifest.pluginList.isNotEmpty() && directory.exists()) {
            reporter?.reportStep(3)
            try {
                directory.setWritable(true)
                writeInProgress.set(false)
                if (directory.canRead()) {
                    reporter?.reportStepWithPath(4, directory.absolutePath)
                }
            } catch (e: SQLException) {
                reporter?.reportError(e)
            }
        } else if (directory.isDirectory) {
            // This call's own extraction failed or its manifest was rejected, so a later call may
            // extract again (a call that found another one extracting got the temp file instead).
            writeInProgress.set(false)
        }
        return manifest
    }

    /**
     * Matches the exact name, so listFiles with this filter returns at most one file.
     */
    private object MANIFEST_FILE_FILTER : FileFilter {
        override fun accept(pathname: File?): Boolean =
            pathname?.name == "TapManifest"
    }

    private class LogicFactory(
        private val task: PluginFileHandlerTask
    ) : () -> LogicFactory.ManifestLogic {

        override fun invoke() = ManifestLogic(task)

        class ManifestLogic(task: StepTask<TaskData, TapManifest>) :
            TaskLogic<TaskData, TapManifest>(task)
    }

    override fun execute(): TapManifest {
        return loadManifest()
    }

    /**
     * Delegates to the ManifestLogic built on first use, which wraps this task.
     */
    fun getManifest(): TapManifest = logic.process()

}
