/*
 * Keeps cloud-config data on disk for one product, one process and one condition set, and tracks
 * its versions and flags in SharedPreferences. The product key and a hash of the conditions give
 * the preference file name, the database name prefix and a directory tree of the form
 * configDir/conditionsTag/files and temp. configFilePath turns an id, a version and a storage type
 * into a path. listLocalConfigs scans those places and deletes older duplicates as it goes.
 * deleteConfig and cleanOtherConditions remove the data of one config or of every other condition
 * set.
 */
package app.checkupdate.request

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import lib.core.cloud.config.api.ConfigStorage
import lib.core.cloud.config.retry.IRetryPolicy
import lib.core.cloud.config.util.HashUtil
import lib.core.cloud.config.util.ProcessUtil
import com.heytap.common.Logger
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.util.UUID

class CloudConfigStorage(
    private val context: Context,
    productId: String,
    configRootDir: String,
    conditions: String,
    private val logger: Logger?,
    private val retryPolicy: IRetryPolicy
) : ConfigStorage {

    /**
     * The hashed conditions name the condition subdirectory and form part of filePrefix and
     * spName, so each condition set gets separate storage.
     */
    private val conditionsTag = "Nearx${HashUtil.hash(conditions)}"

    companion object {
        /**
         * Used by ConfigFileFilter; the name must be the fixed prefix, then an id of letters,
         * digits, underscores or hyphens, then '@' and a version made only of digits.
         */
        private val fileNameRegex = Regex("^Nearx_[A-Za-z0-9_-]+@\\d+$")
    }

    /**
     * The process name is part of the key, so each process keeps separate storage; "app" is used
     * when no name is found.
     */
    private val productKey: String = "${productId}_${ProcessUtil.processName(context) ?: "app"}"

    /**
     * Database names start with this, which lets listLocalConfigs and cleanOtherConditions tell
     * this condition set's databases from those of other sets.
     */
    private val filePrefix = "Nearx_${productKey}_${conditionsTag}_"

    /**
     * cleanOtherConditions deletes every preference file that shares the hashed-productKey part of
     * this name but is not this exact file.
     */
    private val spName = "CloudConfig@Nearx_${HashUtil.hash(productKey)}_$conditionsTag"

    private val spConfig: SharedPreferences by lazy {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE)
    }

    private val sharedPreferenceDir by lazy {
        when {
            // On API 24 and later the path is built from dataDir; older releases look in the
            // parent of filesDir for a directory named shared_prefs. A null result makes
            // cleanOtherConditions skip preference cleanup.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> File(context.dataDir, "shared_prefs")

            else -> try {
                context.filesDir.parentFile?.listFiles(SharedPrefsDirFilter)?.firstOrNull()
            } catch (e: Exception) {
                null
            }
        }
    }

    private val configDir: File by lazy {
        (if (configRootDir.isNotEmpty()) {
            val customDir = File("${configRootDir}${File.separator}${productKey}")
            if (customDir.exists() || customDir.mkdirs()) customDir else {
                log("create Dir[$customDir] failed.., use Default Dir", "DirData")
                null
            }
        } else null) ?: context.getDir(productKey, Context.MODE_PRIVATE)
    }

    /**
     * Created on first access; fileConfigDir and tempConfigDir are built inside it, so they can
     * use mkdir.
     */
    private val conditionDir: File by lazy {
        File(configDir.toString() + File.separator + conditionsTag).apply {
            if (!exists()) mkdir()
        }
    }

    private val fileConfigDir: File by lazy {
        File(conditionDir.toString() + File.separator + "files").apply {
            if (!exists()) mkdir()
        }
    }

    private val tempConfigDir: File by lazy {
        File(conditionDir.toString() + File.separator + "temp").apply {
            if (!exists()) mkdirs()
        }
    }


    /**
     * Returns 0 when no version has been stored yet.
     */
    fun getProductVersion() = spConfig.getInt("ProductVersion", 0)

    fun setProductVersion(productVersion: Int) =
        spConfig.edit().putInt("ProductVersion", productVersion).apply().also {
            log("update productVersion ProductVersion-> $productVersion", "DataSource")
        }

    fun getRetryPolicy() = retryPolicy

    /**
     * The version is stored under the bare configId key, which deleteConfig removes.
     */
    fun getConfigVersion(configId: String) = spConfig.getInt(configId, 0)

    fun setConfigVersion(configId: String, version: Int) =
        spConfig.edit().putInt(configId, version).apply()

    fun getConditionsDimen() = spConfig.getInt("ConditionsDimen", 0)

    /**
     * The key joins id and version, so configId "abc" with version 3 gives "abc_3".
     */
    fun markConfigFlag(configId: String, version: Int) =
        spConfig.edit().putBoolean("${configId}_${version}", true).apply()

    fun hasConfigFlag(configId: String, version: Int) =
        spConfig.getBoolean("${configId}_${version}", false)

    // type 1: database, 2: file, 3: directory, anything else: a new temporary file
    override fun configFilePath(
        configId: String,
        version: Int,
        type: Int,
        suffix: String
    ) = "$configId@$version".let {
        // Example: configId "abc" at version 3 gives "abc@3"; type 1 resolves to the database path
        // named filePrefix + "abc@3".
        when (type) {
            1 -> {
                context.getDatabasePath("$filePrefix$it").absolutePath
            }
            2 -> {
                "$fileConfigDir${File.separator}Nearx_$it"
            }
            3 -> {
                "$fileConfigDir${File.separator}${File.separator}Nearx_$it"
            }
            else -> {
                // The random UUID makes every call return a new temporary name, with the suffix at
                // the end.
                val tempDir = File(conditionDir.toString() + File.separator + "temp").apply {
                    if (!exists()) mkdirs()
                }
                "${tempDir}${File.separator}Nearx_${it}_${UUID.randomUUID()}_$suffix"
            }
        }
    }

    /**
     * Regular files become type 2 entries and directories type 3, then matching databases become
     * type 1; distinctBy keeps the first entry for each configId.
     */
    fun listLocalConfigs() = mutableListOf<com.heytap.nearx.cloudconfig.bean.LocalConfig>().apply {
        fileConfigDir.listFiles(ConfigFileFilter)?.let {
            for (file in it) {
                log(">> local cached fileConfig is $file", "DirData")
                addLocalConfig(if (file.isFile) 2 else 3, this, file)
            }
        }
        context.databaseList().filter {
            it.matches(Regex("^$filePrefix\\S+@\\d+$"))
        }.forEach { file ->
            log(">> local cached database is $file", "DirData")
            addLocalConfig(1, this, File(file))
        }
    }.distinctBy { it.configId }

    private fun addLocalConfig(
        type: Int,
        localConfigs: MutableList<com.heytap.nearx.cloudconfig.bean.LocalConfig>,
        file: File
    ) {
        // The prefix is stripped and the rest is split on '@'; the first part is the id and the
        // last part is the version, and a version that is not a number becomes 0.
        val nameParts = file.name.substring(
            when (type) {
                2, 3 -> "Nearx_"
                else -> filePrefix
            }.length
        ).split("@")
        val configId = nameParts.first()
        val version = nameParts.last().toIntOrNull() ?: 0
        val configEntity = localConfigs.find { it.configId == configId }

        if (null == configEntity) {
            localConfigs.add(com.heytap.nearx.cloudconfig.bean.LocalConfig(configId, type, version))
        } else {
            // For example, an existing entry at version 2 and a file at version 5: the version-2
            // copy is removed from disk and a version-5 entry is added.
            if (configEntity.version < version) {
                // This lookup passes no suffix, so it relies on configFilePath giving suffix a
                // default; types 1-3 never use it, and for them the path rebuilds the name of the
                // older copy so that copy is the one deleted.
                val oldSource = File(configFilePath(configId, configEntity.version, type))
                deleteConfigFile(type, oldSource)
                log("delete old data source($type): $oldSource", "DirData")
                // the newer entry goes first so that distinctBy keeps it
                localConfigs.add(0, com.heytap.nearx.cloudconfig.bean.LocalConfig(configId, type, version))
            } else {
                // The file found is not newer than the existing entry, so the file is deleted and
                // the entry stays.
                log("delete old data source($type): $configEntity", "DirData")
                deleteConfigFile(type, file)
            }
        }
    }

    /**
     * Databases must go through deleteDatabase by name; anything else is removed recursively.
     */
    private fun deleteConfigFile(type: Int, file: File) {
        if (type == 1) {
            context.deleteDatabase(file.name)
        } else {
            deleteRecursively(file)
        }
    }

    fun deleteConfig(configId: String, type: Int, configFile: File) {
        // For file types, every versioned sibling of configFile with this id is deleted from its
        // parent directory; for databases, every version under filePrefix is deleted. The stored
        // version key is removed in both cases.
        if (type != 1) {
            fun deleteFileConfig(configDirFile: File) {
                configDirFile.listFiles(ConfigIdFilter(configId))?.forEach { oldFile ->
                    deleteRecursively(oldFile)
                    log("delete old data source($type): $oldFile", "DirData")
                }
            }
            configFile.parentFile?.run { deleteFileConfig(this) }
        } else {
            val preName = "$filePrefix$configId"
            context.databaseList()
                .filter { it.matches(Regex("^$preName@\\d+$")) }
                .forEach {
                    context.deleteDatabase(it)
                    log("delete old data source($type): $it", "DirData")
                }
        }
        spConfig.edit().remove(configId).apply()
    }


    /**
     * Only data of the same product under other condition sets is removed: other condition
     * directories, product databases without this filePrefix, and other preference files.
     */
    fun cleanOtherConditions() {
        configDir.listFiles().filter {
            it.name.startsWith("Nearx") && it.name != conditionsTag
        }.forEach {
            log("delete other conditions file source: $it", "DirData")
            deleteRecursively(it)
        }

        context.databaseList().filter {
            it.matches(Regex("Nearx_${productKey}_\\S+@\\d+$")) && !it.matches(Regex("^$filePrefix\\S+@\\d+$"))
        }.forEach {
            log("delete other conditions data source: $it", "DirData")
            context.deleteDatabase(it)
        }

        sharedPreferenceDir?.apply {
            listFiles { _, name ->

                name.startsWith("CloudConfig@Nearx_${HashUtil.hash(productKey)}_")
                    && name != "$spName.xml"
            }?.forEach { file ->
                log("delete other condition sharedPreference..$file", "DirData")
                // The file name loses its ".xml" extension to get the preference name. Its
                // contents are cleared through the API before the file is deleted, and the delete
                // runs whatever commit returned.
                val sp = context.getSharedPreferences(
                    file.name.split(".").first(),
                    Context.MODE_PRIVATE
                )
                sp.edit().clear().commit().run {
                    file.delete()
                }
            }
        }
    }

    /**
     * Children are deleted first, because File.delete does not remove a directory that still has
     * contents.
     */
    private fun deleteRecursively(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteRecursively(it) }
        }

        file.delete()
    }

    private fun log(msg: String, tag: String) {

        // Every message is logged at error level, and nothing is logged when logger is null.
        logger?.e(tag, msg)

    }

    /**
     * The id has to match exactly, at any version, so "abc" does not match "abcd@1".
     */
    private class ConfigIdFilter(private val configId: String) : FilenameFilter {
        override fun accept(dir: File?, fileName: String) =
            fileName.matches(Regex("^Nearx_${configId}@\\d+$"))
    }

    private object SharedPrefsDirFilter : FileFilter {
        override fun accept(file: File?) =
            file?.run { isDirectory && name.equals("shared_prefs") } ?: false
    }

    private object ConfigFileFilter : FileFilter {
        override fun accept(file: File?) =
            file?.name?.matches(fileNameRegex)?:false
    }
}
