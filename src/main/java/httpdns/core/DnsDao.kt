/*
 * Keeps HTTPDNS results in SQLite across three tables: addresses per host, carrier and resolve
 * type; unit sets per host and aug; and white-listed hosts. Multi-row writes run inside
 * transaction, so a replace either lands whole or not at all. Every public method goes through
 * guard, which logs an exception and returns a fallback of Unit, null or an empty collection
 * instead of throwing. The two memory caches are only exposed to callers; no method in this class
 * reads or writes them.
 */
package httpdns.core

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.heytap.common.Logger
import com.heytap.common.ResolveType
import com.heytap.httpdns.CacheManager
import com.heytap.httpdns.dnsList.AddressInfo
import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo

/**
 * The HTTPDNS database: addresses, unit sets and the white list
 * in SQLite, and the memory caches kept in front of them.
 */
class DnsDao(context: Context, private val logger: Logger, dbName: String) :
    SQLiteOpenHelper(context, dbName, null, 1) {
    val addressCache = CacheManager<AddressInfo>()
    val unitCache = CacheManager<DomainUnitEntity>()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE ip_info (host TEXT, carrier TEXT, dns_type INTEGER, ip TEXT, port INTEGER, " +
                "ttl INTEGER, weight INTEGER, dn_unit_set TEXT, fail_count INTEGER, fail_time INTEGER, " +
                "fail_msg TEXT, expire INTEGER)"
        )
        // domain_unit has no key, so saveDomainUnit deletes the row for the host and aug before
        // inserting to keep one row per pair.
        db.execSQL("CREATE TABLE domain_unit (host TEXT, aug TEXT, dn_unit_set TEXT, expire INTEGER, adg TEXT)")
        // The primary key lets saveWhiteList skip a host that is already stored by using
        // CONFLICT_IGNORE.
        db.execSQL("CREATE TABLE white_list (host TEXT PRIMARY KEY)")
    }

    /**
     * The schema version is 1 and upgrading does nothing, so a table change here reaches existing
     * databases only through this method and a higher version number.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /**
     * Only Exception is caught, so Errors still propagate. The fallback also hides failures: a
     * null from queryAddressInfo can mean either no rows or a failed read.
     */
    private fun <T> guard(what: String, default: T, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        logger.error("DnsDao", "$what failed", e)
        default
    }

    private fun replace(db: SQLiteDatabase, host: String, carrier: String, type: Int, list: List<IpInfo>) {
        // Deleting every row for the key comes first, so an empty list clears all of that host's
        // stored addresses for the carrier and type.
        db.delete("ip_info", "host=? AND carrier=? AND dns_type=?", arrayOf(host, carrier, type.toString()))
        list.forEach { db.insert("ip_info", null, values(it)) }
    }

    private fun values(ip: IpInfo) = ContentValues().apply {
        put("host", ip.host); put("carrier", ip.carrier); put("dns_type", ip.dnsType); put("ip", ip.ip)
        put("port", ip.port); put("ttl", ip.ttl); put("weight", ip.weight); put("dn_unit_set", ip.dnUnitSet)
        put("fail_count", ip.failCount); put("fail_time", ip.failTime); put("fail_msg", ip.failMsg)
        put("expire", ip.expire)
    }

    /**
     * Columns are read by index in CREATE TABLE order (0 host, 1 carrier, 2 dns_type, 3 ip … 11
     * expire) and reordered into IpInfo's constructor order (host, dnsType, ttl, carrier, ip …). A
     * query that selects fewer columns or a different order would misread rows; every caller here
     * passes null for the columns, which selects all of them. use closes the cursor.
     */
    private fun readIps(c: Cursor): List<IpInfo> = c.use {
        val list = mutableListOf<IpInfo>()
        while (it.moveToNext()) {
            list.add(
                IpInfo(
                    it.getString(0), it.getInt(2), it.getLong(5), it.getString(1), it.getString(3), it.getInt(4),
                    it.getInt(6), it.getString(7), it.getInt(8), it.getLong(9), it.getString(10), it.getLong(11)
                )
            )
        }
        list
    }

    private fun transaction(block: (SQLiteDatabase) -> Unit) {
        // writableDatabase opens the file on first use, running onCreate if the tables do not
        // exist yet.
        val db = writableDatabase
        db.beginTransaction()
        try {
            block(db)
            // Only a block that returns normally is committed; an exception skips this line,
            // endTransaction then rolls back, and guard logs the failure.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Replaces the stored addresses of the host, carrier and type with its ipList. */
    fun saveAddressInfo(info: AddressInfo) = guard("saveAddressInfo", Unit) {
        transaction { replace(it, info.host, info.carrier, info.dnsType, info.ipList.toList()) }
    }

    fun queryAddressInfo(host: String, carrier: String, type: Int): AddressInfo? = guard("queryAddressInfo", null) {
        val ips = readIps(
            readableDatabase.query(
                "ip_info", null, "host=? AND carrier=? AND dns_type=?", arrayOf(host, carrier, type.toString()),
                null, null, null
            )
        )
        // An empty result gives null rather than an empty AddressInfo.
        if (ips.isEmpty()) null else AddressInfo(host, type, carrier).apply { ipList.addAll(ips) }
    }

    /** Every stored address of one resolve type, keyed by host followed by carrier. */
    fun queryIpInfoMap(type: ResolveType): Map<String, List<IpInfo>> = guard("queryIpInfoMap", emptyMap()) {
        // The key is host and carrier joined with no separator; for example, host "a.b" with
        // carrier "cm" gives "a.bcm".
        readIps(readableDatabase.query("ip_info", null, "dns_type=?", arrayOf(type.value().toString()), null, null, null))
            .groupBy { it.host + it.carrier }
    }

    /** Replaces the stored addresses of each host, carrier and type found in the list. */
    fun save(list: List<IpInfo>) = guard("save", Unit) {
        // For example, two addresses for one host and carrier plus one address for another carrier
        // make two groups and two replace calls, and all of them commit together.
        transaction { db -> list.groupBy { Triple(it.host, it.carrier, it.dnsType) }.forEach { (k, v) -> replace(db, k.first, k.second, k.third, v) } }
    }

    /** Writes the failure records of these addresses. */
    fun updateIpInfo(list: List<IpInfo>) = guard("updateIpInfo", Unit) {
        transaction { db ->
            list.forEach {
                // A row is matched on host, carrier, type, ip and port; an address with no stored
                // row changes nothing, because update never inserts.
                db.update(
                    "ip_info",
                    ContentValues().apply { put("fail_count", it.failCount); put("fail_time", it.failTime); put("fail_msg", it.failMsg) },
                    "host=? AND carrier=? AND dns_type=? AND ip=? AND port=?",
                    arrayOf(it.host, it.carrier, it.dnsType.toString(), it.ip, it.port.toString())
                )
            }
        }
    }

    fun deleteAddressInfo(host: String) = guard("deleteAddressInfo", Unit) {
        // This removes the host's rows for every carrier and type, as one statement outside a
        // transaction.
        writableDatabase.delete("ip_info", "host=?", arrayOf(host))
        // delete returns a row count, so the explicit Unit makes the block match the Unit fallback
        // passed to guard.
        Unit
    }

    fun saveDomainUnit(entity: DomainUnitEntity) = guard("saveDomainUnit", Unit) {
        transaction { db ->
            db.delete("domain_unit", "host=? AND aug=?", arrayOf(entity.host, entity.aug))
            db.insert("domain_unit", null, ContentValues().apply {
                put("host", entity.host); put("aug", entity.aug); put("dn_unit_set", entity.dnUnitSet)
                put("expire", entity.expire); put("adg", entity.adg)
            })
        }
    }

    fun deleteDomainUnit(host: String, aug: String) = guard("deleteDomainUnit", Unit) {
        writableDatabase.delete("domain_unit", "host=? AND aug=?", arrayOf(host, aug))
        Unit
    }

    fun queryDomainUnit(host: String, aug: String): DomainUnitEntity? = guard("queryDomainUnit", null) {
        // Only the first row is read, which is enough because saveDomainUnit keeps one row per
        // host and aug.
        readableDatabase.query("domain_unit", arrayOf("dn_unit_set", "expire", "adg"), "host=? AND aug=?", arrayOf(host, aug), null, null, null)
            .use { if (it.moveToFirst()) DomainUnitEntity(it.getString(0), it.getLong(1), host, aug, it.getString(2)) else null }
    }

    fun saveWhiteList(hosts: Collection<String>) = guard("saveWhiteList", Unit) {
        // No method here deletes from white_list, so hosts missing from the collection stay
        // stored.
        transaction { db -> hosts.forEach { db.insertWithOnConflict("white_list", null, ContentValues().apply { put("host", it) }, SQLiteDatabase.CONFLICT_IGNORE) } }
    }

    fun queryWhiteList(): List<String> = guard("queryWhiteList", emptyList()) {
        readableDatabase.query("white_list", arrayOf("host"), null, null, null, null, null).use {
            val hosts = mutableListOf<String>()
            while (it.moveToNext()) hosts.add(it.getString(0))
            hosts
        }
    }
}
