/*
 * Checks how CloudConfigStorage lays out paths by type, records versions and flags, deletes older
 * versions when listing, and removes the data of other conditions. Each storage is built for one
 * conditions string, so storages for "cn" and "us" share a context but keep separate files and
 * versions.
 */
package app.checkupdate.request

import com.heytap.nearx.cloudconfig.bean.LocalConfig
import java.io.File
import lib.core.cloud.config.retry.IRetryPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudConfigStorageTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun storage(conditions: String) =
        CloudConfigStorage(context, "product", "", conditions, null, object : IRetryPolicy {})

    private fun create(path: String, directory: Boolean = false) = File(path).apply {
        parentFile.mkdirs()
        if (directory) mkdirs() else createNewFile()
    }

    @Test
    fun keepsTheNewestConfigOfEachIdWithItsVersionsAndFlags() {
        val storage = storage("cn")
        val file = File(storage.configFilePath("f", 2, 2))
        // Type 2 (file) paths are named Nearx_, then the id, @ and the version; type 3 (directory)
        // paths sit in the same folder.
        assertEquals("Nearx_f@2", file.name)
        assertEquals(File(storage.configFilePath("d", 3, 3)), File(file.parentFile, "Nearx_d@3"))
        // Type 1 (database) paths go in the app's database directory.
        assertEquals(context.getDatabasePath("x").parent, File(storage.configFilePath("db", 4, 1)).parent)
        val temp = storage.configFilePath("t", 1, 0, "zip")
        assertTrue(temp.endsWith("_zip"))
        // A temporary path ends in _ and the suffix, and each call gives a new one, so two
        // downloads of one config get different files.
        assertNotEquals(temp, storage.configFilePath("t", 1, 0, "zip"))

        storage.setConfigVersion("f", 2)
        storage.markConfigFlag("f", 2)
        assertEquals(2, storage.getConfigVersion("f"))
        assertTrue(storage.hasConfigFlag("f", 2))
        assertFalse(storage.hasConfigFlag("f", 1))

        // Each id now has an older and a newer copy on disk: f at versions 1 and 2, d at 2 and 3,
        // db at 1 and 4.
        val old = create(storage.configFilePath("f", 1, 2))
        create(file.path)
        val oldDir = create(storage.configFilePath("d", 2, 3), directory = true).also { File(it, "x").createNewFile() }
        val dir = create(storage.configFilePath("d", 3, 3), directory = true).also { File(it, "x").createNewFile() }
        val oldDb = create(storage.configFilePath("db", 1, 1))
        create(storage.configFilePath("db", 4, 1))
        // Listing keeps the newest copy of each id. The db case (version 4, type 1) shows that
        // LocalConfig takes the type before the version.
        assertEquals(setOf(LocalConfig("f", 2, 2), LocalConfig("d", 3, 3), LocalConfig("db", 1, 4)), storage.listLocalConfigs().toSet())
        assertFalse(old.exists() || oldDb.exists() || oldDir.exists())

        // Deleting also resets the recorded version to 0; the next call shows a directory goes
        // together with its contents.
        storage.deleteConfig("f", 2, file)
        assertFalse(file.exists())
        assertEquals(0, storage.getConfigVersion("f"))
        storage.deleteConfig("d", 3, dir)
        assertFalse(dir.exists())
    }

    @Test
    fun cleanOtherConditionsDeletesOnlyTheOtherConditionsData() {
        val storage = storage("cn")
        val other = storage("us")
        val kept = create(storage.configFilePath("f", 1, 2))
        val otherFile = create(other.configFilePath("f", 1, 2))
        val otherDb = create(other.configFilePath("db", 1, 1))
        other.setConfigVersion("f", 1)
        // Cleaning from the cn storage removes the us file and database and resets the us version,
        // but leaves cn's own file.
        storage.cleanOtherConditions()
        assertTrue(kept.exists())
        assertFalse(otherFile.exists() || otherDb.exists())
        assertEquals(0, other.getConfigVersion("f"))
    }
}
