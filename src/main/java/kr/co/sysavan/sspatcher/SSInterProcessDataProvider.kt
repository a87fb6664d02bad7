/*
 * Lets cooperating apps share string key-values and files through ContentProviders, and reads the
 * same data from other apps. Locally, values live in one private SharedPreferences file that the
 * synchronized getters and setters read and write. SSContentProviderImpl serves those values, and
 * files under filesDir, to callers that pass a signature check. The client side finds other
 * packages by resolving activities for an intent action. It drops this app and, when the
 * sspatcher_use_check_signature resource is true, any package that is not trusted, then queries
 * each package's provider at authority "<package>.ssipdp". Trust means the package has the same
 * single signer as this app or a signer whose MD5 digest is in the fingerprint set.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

/**
 * Inter-process data provider
 * to share key-values with other trusted packages.
 */
object SSInterProcessDataProvider {
    /**
     * Every cursor built or read here has two columns: key at index 0 and value at index 1.
     * readInto, isTestMode and getUdid read by position, so the order must not change.
     */
    private val columnNames = arrayOf<String>("k", "v")
    fun getColumnNames(): Array<String> {
        return columnNames
    }

    @Synchronized
    fun getAll(c: Context): Map<String, String> {
        val all: MutableMap<String, String> = HashMap()
        val pref = c.applicationContext.getSharedPreferences(
            "ssipdataprovider", Context.MODE_PRIVATE
        )
        try {
            for (entry in pref.getAll().entries) {
                try {
                    // The cast throws for any non-String preference; only that entry is logged and
                    // skipped, and the other entries are still returned.
                    all.put(entry.key, entry.value as String)
                } catch (e: Exception) {
                    Logger.e(TAG, "", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }
        return all
    }

    @Synchronized
    fun getValue(c: Context, key: String): String {
        return getValueOrDefault(c, key, "")
    }

    @Synchronized
    fun getValueOrDefault(c: Context, key: String, defaultValue: String): String {
        val pref = c.applicationContext.getSharedPreferences(
            "ssipdataprovider", Context.MODE_PRIVATE
        )
        val ret = pref.getString(key, defaultValue)
        if (ret == null) return defaultValue
        return ret
    }

    @Synchronized
    fun putValue(c: Context, key: String, value: String) {
        val pref = c.applicationContext.getSharedPreferences(
            "ssipdataprovider", Context.MODE_PRIVATE
        )
        val edit = pref.edit()
        edit.putString(key, value)
        // apply() changes the in-memory preferences at once and writes to disk in the background,
        // so a query that follows in this process already sees the new value.
        edit.apply()
    }

    /**
     * Holds uppercase, colon-separated MD5 digests in the same format that isTrustedPackage
     * builds; addFingerprint uppercases each entry so lookups ignore case.
     */
    private val fingerprints: MutableSet<String> = HashSet()

    init {
        addFingerprint("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8")
        addFingerprint("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75")
        addFingerprint("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3")
        addFingerprint("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5")
        addFingerprint("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3")
        addFingerprint("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8")
        addFingerprint("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24")
        addFingerprint("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD")
        addFingerprint("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D")
        addFingerprint("82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B")
        addFingerprint("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D")
        addFingerprint("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57")
    }

    private fun addFingerprint(fp: String) {
        fingerprints.add(fp.uppercase(Locale.US))
    }

    class EntryList : ArrayList<KeyValueEntry>()

    /**
     * Records the package that returned each row along with the key, but only the value can be
     * read back.
     */
    class KeyValueEntry(private val pkgName: String, private val key: String, private val value: String) {
        fun getValue(): String {
            return value
        }
    }

    private fun queryProvider(
        c: Context,
        pkgName: String,
        path: String?,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        val auth = "content://%s%s".format(
            authorityOf(pkgName),
            if (path.isNullOrEmpty()) "" else "/$path"
        )
        return c.contentResolver.query(Uri.parse(auth), projection, selection, selectionArgs, sortOrder)
    }

    /**
     * Appends every row of the cursor, tagged with pkgName, and then closes it. A null cursor adds
     * nothing.
     */
    private fun readInto(cursor: Cursor?, pkgName: String, list: EntryList) {
        cursor?.let { cur ->
            while (cur.moveToNext()) {
                val k = cur.getString(0)
                val v = cur.getString(1)
                list.add(KeyValueEntry(pkgName, k, v))
            }
            cur.close()
        }
    }

    /**
     * Asks the other trusted packages whether test mode is on.
     * False when none of them answers.
     */
    fun isTestMode(context: Context): Boolean {
        var ret: Boolean = false
        try {
            // Uses the test-mode action, not the provider action. The inner break only leaves one
            // cursor, so every package is asked and the last one to return the key decides: if A
            // answers "true" and then B answers "false", the result is false.
            for (info in queryActivities(context, "kr.co.sysavan.action.SSTESTMODE")) {
                val name = info.activityInfo.packageName
                val cursor: Cursor? = queryProvider(
                    context, name, "ss_keyvalue_v1/TESTMODE.testmode",
                    null, null, null, null
                )
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        val k = cursor.getString(0)
                        // toBoolean() is true only for "true", ignoring case; any other text is
                        // false.
                        val v = cursor.getString(1).toBoolean()
                        if ("TESTMODE.testmode" == k) {
                            ret = v
                            break
                        }
                    }
                    cursor.close()
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "", e)
        }
        return ret
    }

    fun getUdid(context: Context): String {
        var ret: String = ""
        try {
            // Stops at the first package that returns a value DeviceIdProvider.isValid accepts. An
            // exception while reading a row ends that package's cursor, and the next package is
            // tried.
            for (info in findProviders(context)) {
                val name = info.activityInfo.packageName
                val cursor: Cursor? = queryProvider(
                    context, name, "ss_keyvalue_v1/SSUDID.ssudid",
                    null, null, null, null
                )
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        try {
                            val k = cursor.getString(0)
                            val v = cursor.getString(1)
                            if ("SSUDID.ssudid" == k) {
                                if (DeviceIdProvider.isValid(v)) {
                                    ret = v
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            Logger.e(TAG, "", e)
                            break
                        }
                    }
                    cursor.close()
                    if (!ret.isEmpty()) break
                }
            }
        } catch (e: Exception) {
            Logger.e(TAG, "", e)
        }
        return ret
    }

    /**
     * Collects the rows for key from every provider package in resolve order. A package that
     * returns no cursor adds nothing.
     */
    fun queryAllValues(context: Context, key: String): EntryList {
        val infos = findProviders(context)
        val ret = EntryList()
        for (info in infos) {
            val name = info.activityInfo.packageName
            readInto(
                queryProvider(
                    context, name, "ss_keyvalue_v1/$key",
                    null, null, null, null
                ), name, ret
            )
        }
        return ret
    }

    private fun findProviders(context: Context): List<ResolveInfo> {
        return queryActivities(context, "kr.co.sysavan.action.SSIPDP")
    }

    /**
     * Filters the activities that resolve the action. This app is always left out, with the
     * package name compared ignoring case, and untrusted packages are also left out when the
     * resource flag is set.
     */
    private fun queryActivities(context: Context, action: String): List<ResolveInfo> {
        val ret = ArrayList<ResolveInfo>()
        val intent = Intent(action)
        val c = context.applicationContext
        val pm = c.packageManager
        val infos = pm.queryIntentActivities(intent, 0)
        val res = context.resources
        val resId = R.bool.sspatcher_use_check_signature
        val checkSignature: Boolean = res.getBoolean(resId)
        Logger.d(TAG, "Use check signature : " + checkSignature)
        val selfName = context.packageName
        for (info in infos) {
            val name = info.activityInfo.packageName
            if (selfName.equals(name, ignoreCase = true)) continue
            if (checkSignature) {
                val trusted = isTrustedPackage(context, name)
                if (!trusted) {
                    Logger.e(TAG, "Not certificated unknown package : " + name)
                    continue
                }
            }
            ret.add(info)
        }
        return ret
    }

    /*
     * A package is trusted when it has the same single signer as this app
     * or one of its signers has a known MD5 fingerprint.
     */
    private fun isTrustedPackage(context: Context, pkgName: String): Boolean {
        try {
            val sigs: Array<Signature> = getSignatures(context, pkgName)
            val selfSigs: Array<Signature> = getSignatures(context, context.packageName)
            // Equal Signature objects have the same certificate bytes. The shortcut applies only
            // when the other package has exactly one signer.
            if (sigs.size == 1 && sigs[0] == selfSigs[0]) return true
            for (sig in sigs) {
                if (null == sig) continue
                val alg = MessageDigest.getInstance("MD5")
                alg.update(sig.toByteArray())
                val digest = alg.digest()
                val hexString = StringBuilder()
                // Formats each byte as two hex digits separated by colons; for example, byte 0x0B
                // becomes "b" from toHexString, is padded to "0b", and is uppercased later to
                // "0B".
                for (i in digest.indices) {
                    if (i != 0) hexString.append(":")
                    val byteStr = Integer.toHexString(0xFF and digest[i].toInt())
                    if (byteStr.length == 1) hexString.append("0")
                    hexString.append(byteStr)
                }
                val fp = hexString.toString()
                val upperFp = fp.uppercase(Locale.US)
                if (fingerprints.contains(upperFp)) return true
            }
        } catch (e: Exception) {
            // Any failure, such as a package that is not found, falls through to false, so the
            // package is treated as untrusted.
            Log.e(TAG, "", e)
        }
        return false
    }

    private fun getSignatures(context: Context, pkgName: String): Array<Signature> {
        var sigs = arrayOf<Signature>()
        try {
            // From API 28, apkContentsSigners gives the current signers. Older releases use the
            // signatures field, which needs GET_SIGNATURES.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = context.packageManager.getPackageInfo(
                    pkgName, PackageManager.GET_SIGNING_CERTIFICATES
                )
                val si = packageInfo.signingInfo
                sigs = si.apkContentsSigners
            } else {
                val packageInfo = context.packageManager.getPackageInfo(
                    pkgName, PackageManager.GET_SIGNATURES
                )
                sigs = packageInfo.signatures
            }
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        }
        return sigs
    }

    fun authorityOf(pkgName: String): String {
        return pkgName + ".ssipdp"
    }

    class SSContentProviderImpl : ContentProvider() {
        /**
         * Is "" when the provider has no context, so matchUri then matches no URI whose authority
         * is not empty.
         */
        private val authorityUri: String
            get() {
                val context = context
                return if (context != null) authorityOf(context.packageName)
                else ""
            }

        override fun onCreate(): Boolean {
            val context = context
            // The context is expected to be present once the system creates the provider.
            DeviceIdProvider.initialize(context!!)
            return true
        }

        override fun getType(uri: Uri): String? {
            // Only file URIs get a type, taken from the full URI path, with
            // application/octet-stream as the fallback.
            if (matchUri(uri) == 3) {
                val pathInAsset = uri.path!!
                val type = SSFileHelper.getMimeType(pathInAsset)
                return type ?: "application/octet-stream"
            }
            return null
        }

        override fun query(
            uri: Uri, projection: Array<String?>?, selection: String?,
            selectionArgs: Array<String?>?, sortOrder: String?
        ): Cursor? {
            val context = context
            // An untrusted caller, an unknown URI, or a key path with no last segment all get a
            // null cursor.
            if (context != null && isTrustedCaller(context)) {
                val match = matchUri(uri)
                if (match == 1) {
                    val cursor = MatrixCursor(getColumnNames())
                    val map = getAll(context)
                    for (key in map.keys) {
                        cursor.addRow(arrayOf<Any?>(key, map[key]))
                    }
                    return cursor
                } else if (match == 2) {
                    val key = uri.lastPathSegment
                    val cursor = MatrixCursor(getColumnNames())
                    if (key != null) {
                        // A key that is not stored comes back as a row with an empty value, not as
                        // an empty cursor.
                        cursor.addRow(arrayOf<Any>(key, getValue(context, key)))
                        return cursor
                    }
                }
            }
            return null
        }

        /**
         * The write operations do nothing, so other apps can only read through this provider.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            return null
        }

        override fun update(
            uri: Uri, values: ContentValues?, selection: String?,
            selectionArgs: Array<String?>?
        ): Int {
            return 0
        }

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
            return 0
        }

        @Throws(FileNotFoundException::class)
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
            val context = context
            // Both the URI pattern and the caller check must pass; any other request goes to the
            // ContentProvider default.
            if (matchUri(uri) == 3 && context != null && isTrustedCaller(context)) {
                val path = uri.path!!
                // skips the leading "/ss_sharedfile_v1/"
                val pathInAsset = path.substring(18)
                // For example, "/ss_sharedfile_v1/data/x" becomes "data/x" and then the absolute
                // path "/data/x".
                val file = File(if (!pathInAsset.startsWith("/")) "/$pathInAsset" else pathInAsset)
                // Only files inside this app's files folder are shared.
                if (!file.canonicalPath.startsWith(context.filesDir.canonicalPath + File.separator)) {
                    throw FileNotFoundException(path)
                }
                // Files are opened read-only whatever mode was requested.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
            return super.openFile(uri, mode)
        }

        /**
         * This app itself, or another app that queryActivities would ask: any app when signatures
         * are not checked, else a trusted package.
         */
        private fun isTrustedCaller(context: Context): Boolean {
            val uid = Binder.getCallingUid()
            if (uid == Process.myUid()) return true
            if (!context.resources.getBoolean(R.bool.sspatcher_use_check_signature)) return true
            // A uid can map to several packages; the caller passes if any one of them is trusted,
            // and an unknown uid is refused.
            val names = context.packageManager.getPackagesForUid(uid) ?: return false
            return names.any { isTrustedPackage(context, it) }
        }

        /**
         * 1: key-values
         * 2: one key-value
         * 3: file(asset)
         */
        private fun matchUri(uri: Uri): Int {
            val authority = authorityUri
            if (authority.equals(uri.authority, ignoreCase = true)) {
                var path = uri.path
                if (!path.isNullOrEmpty()) {
                    if (path[0] == '/') path = path.substring(1)
                }
                // The one-key case must be tested first, because its paths also start with the
                // key-value prefix. For example, "ss_keyvalue_v1/FOO" has length 18, more than 15,
                // so it gives 2, while "ss_keyvalue_v1/" gives 1.
                if (path!!.startsWith("$PROVIDER_URI/") && path.length > PROVIDER_URI.length + 1) return 2
                if (path.startsWith(PROVIDER_URI)) return 1
                if (path.startsWith(PROVIDER_FILE_URI)) return 3
            }
            return -1
        }

        companion object {
            private const val PROVIDER_URI: String = "ss_keyvalue_v1"
            private const val PROVIDER_FILE_URI = "ss_sharedfile_v1"
        }
    }

    class FilterActivity : Activity()

    /**
     * Log tag shared by the Log and Logger calls in this object.
     */
    private const val TAG = "sspatcher_ssipdp"
}
