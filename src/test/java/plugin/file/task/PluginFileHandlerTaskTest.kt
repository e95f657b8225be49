/*
 * Tests PluginFileHandlerTask.getManifest on a download built in the test: a zip with an encoded
 * TapManifest entry and a plugin.so entry, gzipped into a temp file. A correct download is
 * unpacked into the storage's config directory and its manifest is returned. An md5 that does not
 * match or is missing, or a file that is not gzip, gives an empty TapManifest.
 */
package plugin.file.task

import app.checkupdate.request.CloudConfigStorage
import app.cloud.sdk.config.stat.TaskReporter
import com.heytap.nearx.cloudconfig.bean.TapManifest
import com.heytap.nearx.cloudconfig.bean.TapManifest.PluginInfo
import com.heytap.nearx.cloudconfig.bean.LocalConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import lib.core.cloud.config.retry.IRetryPolicy
import okio.ByteString.Companion.toByteString
import okio.buffer
import okio.gzip
import okio.sink
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PluginFileHandlerTaskTest {

    /**
     * The retry policy object overrides nothing, so it relies on the interface defaults.
     */
    private val storage =
        CloudConfigStorage(RuntimeEnvironment.getApplication(), "product", "", "cn", null, object : IRetryPolicy {})
    private val plugin = "plugin code".toByteArray()

    /** Downloads a .gz of a zip holding [manifest] and the plugin file, and has [task] (else a new one) unpack it. */
    private fun unpack(
        manifest: TapManifest, reporter: TaskReporter, download: File = File.createTempFile("plugin", ".gz"), task: PluginFileHandlerTask? = null
    ): TapManifest {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("TapManifest"))
            it.write(TapManifest.ADAPTER.encode(manifest))
            it.putNextEntry(ZipEntry("plugin.so"))
            it.write(plugin)
        }
        // The gzip sink overwrites any earlier content of the file, which the last test relies on
        // when it reuses a download.
        download.sink().gzip().buffer().use { it.write(zip.toByteArray()) }
        return (task ?: PluginFileHandlerTask(storage, TaskData(LocalConfig("plug", 3, 1), true, download.path), reporter)).getManifest()
    }

    @Test
    fun unpacksThePluginAndReturnsItsManifest() {
        val manifest = TapManifest(listOf(PluginInfo("plugin.so", plugin.toByteString().md5().hex())))
        val reporter = TaskReporter(null, "plug")
        assertEquals(manifest, unpack(manifest, reporter))
        // The task's LocalConfig holds 3 then 1, and configPath takes the same two numbers in the
        // other order.
        val directory = File(storage.configPath("plug", 1, 3))
        assertArrayEquals(plugin, File(directory, "plugin.so").readBytes())
        // The reporter ends at step 4 and records the directory the plugin was unpacked to.
        assertEquals(4, reporter.step)
        assertEquals(directory.absolutePath, reporter.path)
    }

    @Test
    fun aFileWhoseMd5IsNotListedOrAnEntryWithoutMd5GivesAnEmptyManifest() {
        // An md5 that does not match the plugin bytes and a missing md5 fail alike: each gives an
        // empty manifest and exactly one error on a fresh reporter.
        for (md5 in listOf("0".repeat(32), null)) {
            val reporter = TaskReporter(null, "plug")
            assertEquals(TapManifest(), unpack(TapManifest(listOf(PluginInfo("plugin.so", md5))), reporter))
            assertEquals(1, reporter.errors.size)
        }
    }

    @Test
    fun aDownloadThatIsNotGzipLeavesTheTaskFreeToUnpackTheNextOne() {
        val download = File.createTempFile("plugin", ".gz").apply { writeText("not gzip") }
        val reporter = TaskReporter(null, "plug")
        val task = PluginFileHandlerTask(storage, TaskData(LocalConfig("plug", 3, 1), true, download.path), reporter)
        // The failed read returns an empty manifest rather than throwing.
        assertEquals(TapManifest(), task.getManifest())
        val manifest = TapManifest(listOf(PluginInfo("plugin.so", plugin.toByteString().md5().hex())))
        // The same task and file, now holding valid gzip, unpack normally, so the failure left no
        // state that blocks the next run.
        assertEquals(manifest, unpack(manifest, reporter, download, task))
    }
}
