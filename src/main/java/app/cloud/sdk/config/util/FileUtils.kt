package app.cloud.sdk.config.util

import app.cloud.sdk.config.stat.TaskReporter
import java.io.File
import java.util.zip.ZipFile

object FileUtils {
    /** Unpacks [zip] into [dir]; false, with the error reported, when it cannot be read or written. */
    fun unzip(zip: File, dir: File, reporter: TaskReporter?): Boolean = try {
        // use closes the zip even when an entry fails. Entries written before a failure stay in
        // dir, even though the result is false.
        ZipFile(zip).use { zipFile ->
            for (entry in zipFile.entries()) {
                val target = File(dir, entry.name)
                if (entry.isDirectory) target.mkdirs() else {
                    target.parentFile?.mkdirs()
                    zipFile.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        true
    } catch (e: Exception) {
        reporter?.reportError(e)
        false
    }
}
