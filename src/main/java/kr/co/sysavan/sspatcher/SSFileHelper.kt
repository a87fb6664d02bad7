/*
 * Resolves paths under shared external storage, the app's external files directory and its
 * internal files directory, and offers blocking file utilities: MD5 hashing, copying, text and
 * byte reads and writes, MIME lookup and storage permission checks. Every helper runs on the
 * caller's thread. Failures are logged and reported by return value (false, null, an empty string
 * or -1), except that the text helpers throw IllegalStateException on charset errors. Directory
 * lookups use the SharedAppContext taken once at initialization and are cached in the two nullable
 * fields.
 */
package kr.co.sysavan.sspatcher

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal object SSFileHelper {

    /**
     * Lookup is retried on each call while this stays null, since getExternalFilesDir can return
     * null when external storage is unavailable.
     */
    private var cachedExternalDir: File? = null
    /**
     * Set on the first use of internalFile and reused afterwards.
     */
    private var cachedInternalDir: File? = null
    private val appContext: SharedAppContext

    init {
        appContext = SharedAppContext.companion.getSharedInstance()
    }

    // /storage/emulated/0/{relPath}
    @JvmStatic
    fun externalFile(relPath: String): File =
        File(Environment.getExternalStorageDirectory(), trimLeadingSlash(relPath))

    // Get external storage directory specific for the current app; /storage/emulated/0/Android/data/packageID/{relPath}
    @JvmStatic
    fun externalFilesFile(relPath: String): File {
        if (cachedExternalDir == null) {
            cachedExternalDir = appContext.getExternalFilesDir(null)
        }
        return if (cachedExternalDir != null) {
            File(cachedExternalDir, trimLeadingSlash(relPath))
        } else {
            // Without an external files directory, the result is a File with an empty path rather
            // than null.
            File("")
        }
    }

    // Return a path to a file in the app-specific internal directory (/data/user/0/packageId/files/file)
    @JvmStatic
    fun internalFile(file: String): File {
        var intDir = cachedInternalDir
        if (intDir == null) {
            intDir = appContext.filesDir
            cachedInternalDir = intDir
        }
        // The leading slash is stripped, so "/a.json" and "a.json" both resolve to files/a.json.
        return File(intDir, trimLeadingSlash(file))
    }

    /**
     * -1 marks a null file, keeping it apart from a volume with zero bytes free.
     */
    @JvmStatic
    fun getUsableSpace(file: File?): Long = file?.usableSpace ?: -1L

    @JvmStatic
    fun getTotalSpace(file: File?): Long = file?.totalSpace ?: -1L

    @JvmStatic
    fun isExternalStorageMounted(): Boolean = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    @JvmStatic
    fun getMimeType(path: String): String? {
        if (path.isEmpty())
            return null

        // With no dot, the whole path is used as the extension, so "png" and "img/a.png" both look
        // up png; an unknown extension yields null from MimeTypeMap.
        var ext = path
        val dotIdx = path.lastIndexOf('.')
        if (dotIdx >= 0)
            ext = path.substring(dotIdx + 1)

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    @JvmStatic
    fun hasStoragePermission(): Boolean {
        val sdkVersion = Build.VERSION.SDK_INT
        // Before Android M, both read and write permission are checked for this process's pid and
        // uid; from M on, only write is checked, with checkSelfPermission.
        if (sdkVersion < Build.VERSION_CODES.M) {
            var permissionWrite = PackageManager.PERMISSION_GRANTED
            var permissionRead: Int
            try {
                permissionWrite = appContext.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                permissionRead = appContext.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
            } catch (e: Exception) {
                // If a check throws, read counts as granted, and write keeps its granted default
                // unless its own check had already returned.
                Logger.logError("sspatcher_ssfilehelper", "", e)
                permissionRead = PackageManager.PERMISSION_GRANTED
            }

            if (permissionWrite == PackageManager.PERMISSION_GRANTED && permissionRead == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        } else {
            val permissionWrite = appContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (permissionWrite == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun isStorageAvailable(): Boolean = hasStoragePermission() && isExternalStorageMounted()

    @JvmStatic
    fun joinPath(base: String, path: String): String {
        // "a/" and "b" give "a//b", which the replace collapses to "a/b".
        return "$base/$path".replace("//", "/")
    }

    @JvmStatic
    fun md5(file: File): String {
        // Stays empty when the file is missing or reading fails, so a checksum comparison against
        // it does not match.
        var md5String = ""

        // runBlocking waits for the async body, so the caller's thread blocks until the whole file
        // has been hashed.
        runBlocking {
            async {
                try {
                    if (file.exists()) {
                        val fis = FileInputStream(file)

                        val messageDigest = MessageDigest.getInstance("MD5")
                        val dis = DigestInputStream(fis, messageDigest)

                        // getting buffer for complete stream bytes
                        val buffer = ByteArray(8 * 1024)

                        // reading all bytes from stream
                        while (true) {
                            // Reading through DigestInputStream feeds each byte into
                            // messageDigest; the buffer contents themselves are discarded.
                            val n = dis.read(buffer)
                            if (n == -1) break
                        }

                        // closing stream
                        fis.close()

                        // getting digest bytes and convert these to hex decimal number string
                        val digestBytes = messageDigest.digest()
                        // Signum 1 keeps the value positive, and %032x restores leading zeros, so
                        // a digest starting with byte 0x0a still prints as 32 hex digits beginning
                        // "0a".
                        val bigInt = BigInteger(1, digestBytes)
                        md5String = String.format("%032x", bigInt)
                    }
                } catch (e: Exception) {
                    Log.e("sspatcher_ssfilehelper", "", e)
                }
            }.await()
        }
        return md5String
    }

    @JvmStatic
    fun copyFile(dstFile: File, srcFile: File): Boolean {
        if (!srcFile.exists())
            return false

        // The destination directory must already exist; unlike writeBytes, this method does not
        // create it.
        val dstDirPath = dstFile.parentFile ?: return false
        if (!dstDirPath.exists()) {
            Log.e("sspatcher_ssfilehelper", "coptFile : not exist parent directory : " + dstDirPath.path)
            return false
        }

        return try {
            // use closes both channels even when the transfer throws, and any exception turns into
            // a false result.
            FileInputStream(srcFile).channel.use { inChannel ->
                FileOutputStream(dstFile).channel.use { outChannel ->
                    inChannel.transferTo(0, inChannel.size(), outChannel)
                }
            }
            true
        } catch (ex: Exception) {
            Log.e("sspatcher_ssfilehelper", "", ex)
            false
        }
    }

    @JvmStatic
    fun readText(file: File, charsetName: String): String? {
        // readBytes returns null for a missing or empty file, so such a file yields null, not an
        // empty string.
        val bytes = readBytes(file)
        if (bytes != null) {
            try {
                return String(bytes, Charset.forName(charsetName))
            } catch (e: Exception) {
                // Charset failures are rethrown as IllegalStateException rather than logged.
                throw IllegalStateException(e)
            }
        }
        return null
    }

    @JvmStatic
    fun readTextUtf8(file: File): String? = readText(file, "UTF-8")

    @JvmStatic
    fun writeText(file: File, text: String, charsetName: String = "UTF-8"): Boolean {
        try {
            // An unknown charset name throws IllegalStateException, while write errors only make
            // this return false.
            return writeBytes(file, text.toByteArray(charset(charsetName)))
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    @JvmStatic
    fun writeBytes(file: File, bytes: ByteArray?): Boolean {
        val dir = file.parentFile
        var result = false
        // mkdirs returns false when the directory already exists, so the error is logged only if
        // the path is still not a directory; the write is attempted either way.
        if (dir != null && !dir.mkdirs() && !dir.isDirectory) {
            Log.e("sspatcher_ssfilehelper", "Failed to create the directory : " + dir.absolutePath)
        }
        try {
            // A null bytes array makes write throw, which the catch turns into false.
            FileOutputStream(file).use { os ->
                os.write(bytes)
                result = true
            }
        } catch (ex: Exception) {
            Log.e("sspatcher_ssfilehelper", "", ex)
            result = false
        }
        return result
    }

    @JvmStatic
    private fun trimLeadingSlash(pathName: String): String {
        // Only one slash is removed: "/a" becomes "a", but "//a" becomes "/a".
        if (pathName.startsWith("/")) {
            return pathName.substring(1)
        }
        return pathName
    }

    @JvmStatic
    private fun readBytes(file: File): ByteArray? {
        // File.length() is 0 for a missing file, so missing and empty files both return null.
        val length = file.length().toInt()
        if (length <= 0)
            return null

        val bytes = ByteArray(length)
        return try {
            FileInputStream(file).use { input ->
                input.read(bytes)
                bytes
            }
        } catch (e: Exception) {
            Log.e("sspatcher_ssfilehelper", "", e)
            null
        }
    }
}
