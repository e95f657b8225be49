/*
 * Resolves the system-properties class once, when the object is initialised, and then looks up
 * each key with a fresh reflective call, so that any failure yields the caller's default.
 */
package device.props

// Reads android.os.SystemProperties through reflection, falling back to the given default
object SystemPropertyReader {

    private var systemPropertiesClass: Class<*>? = loadClass("android.os.SystemProperties")

    @JvmStatic
    private fun loadClass(className: String): Class<*>? {
        return try {
            Class.forName(className)
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    @JvmStatic
    fun getProperty(key: String, def: String): String {
        // A null class, left when loading failed at initialisation, skips reflection entirely and
        // returns the default.
        val spClass = systemPropertiesClass ?: return def
        return try {
            val method = spClass.getMethod("get", String::class.java, String::class.java)
            method.invoke(null, key, def) as String
        } catch (throwable: Throwable) {
            def
        }
    }
}
