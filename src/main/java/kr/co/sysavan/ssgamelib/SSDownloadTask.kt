/*
 * Downloads one file over HTTP into the folder given by setRootPath, resuming from any bytes
 * already on disk, and reports progress to a registered receiver. exec starts a worker coroutine
 * on the IO dispatcher that opens the target file, asks for the remaining bytes with a Range
 * header, saves the expected total size in shared preferences under the file path, then streams
 * the body to disk. A second coroutine waits for the worker and then reports Done or Canceled.
 * setRootPath must be called before exec or the check methods, because every file path is built
 * from rootPath and fileName. After a run, getDownloadResult and validateCheckSum tell whether the
 * file is whole and matches the MD5 checksum.
 */
package kr.co.sysavan.ssgamelib

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.SSFileHelper
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.math.BigInteger
import java.net.HttpURLConnection
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * The key is handed back with every receiver callback, and checksum is compared without regard to
 * case against the MD5 hex of the file on disk.
 */
class SSDownloadTask(
    private val context: Context,
    private val key: String,
    private val url: String,
    private val fileName: String,
    val checksum: String
) {
    /**
     * onProgressUpdate picks a status by its position in this list, so reordering these values
     * changes what the numbers it is sent mean.
     */
    enum class DownloadStatus {
        None,
        Pending,
        DoneGetfileSize,
        DownloadingNow,
        Done,
        Canceled
    }

    enum class DownloadResult {
        NotFinished,
        ConnectionFailed,
        StorageFailed,
        UnknownFailed,
        Canceled,
        Ok
    }

    private var downloadJob: Job? = null

    private var downloadTaskReceiver: IOnDownloadTaskReceiver? = null

    @Volatile
    internal var downloadedVal = 0L

    @Volatile
    internal var totalFileSize = 0L
    private var rootPath = ""
    /**
     * Starts as Ok and exec resets it to Ok, so getDownloadResult also reports Ok before any run
     * has finished.
     */
    private var downloadResult = DownloadResult.Ok

    @Volatile
    var downloadStatus = DownloadStatus.Pending
        internal set
    private var realFilePath = ""

    interface IOnDownloadTaskReceiver {
        fun onDownloadTaskStatus(
            task: SSDownloadTask,
            key: String,
            status: DownloadStatus,
            current: Long,
            total: Long
        )
    }

    /**
     * The loop body is empty because DigestInputStream feeds each byte it reads into the digest.
     * An empty string comes back when the path is unset, the file is missing or the read fails,
     * and checkValidFile treats that as invalid. %032x pads with zeros, so a digest whose first
     * byte is zero still gives 32 hex digits.
     */
    private fun getFileChecksum(): String {
        var result = ""
        if (realFilePath.isNotEmpty() && File(realFilePath).exists()) {
            try {
                val fileStream = FileInputStream(realFilePath)
                val digest = MessageDigest.getInstance("MD5")
                val bis = DigestInputStream(fileStream, digest)
                val buffer = ByteArray(BUFFER_SIZE)
                while (bis.read(buffer) != -1) {
                }
                fileStream.close()
                val md5sum = digest.digest()
                val bigInt = BigInteger(1, md5sum)
                result = String.format("%032x", bigInt)
            } catch (e: Exception) {
                Logger.error(LOGTAG, "", e)
            }
        }
        return result
    }

    private fun makeFilePath() {
        // Joining a rootPath that ends in a slash would give a doubled slash, so "/data/x/" and
        // "a.bin" become "/data/x/a.bin".
        realFilePath = "$rootPath/$fileName".replace("//", "/")
    }

    internal fun notifyStatus(status: DownloadStatus, downloaded: Long, total: Long) {
        downloadTaskReceiver?.onDownloadTaskStatus(this, key, status, downloaded, total)
    }

    internal fun onCancelled() {

        downloadStatus = DownloadStatus.Canceled
        notifyStatus(downloadStatus, downloadedVal, totalFileSize)
    }

    /**
     * The worker sets Done even when the download failed, so the receiver gets Done on failures
     * too and must check getDownloadResult.
     */
    private fun onPostExecute() {
        if (downloadStatus == DownloadStatus.Done) {
            notifyStatus(downloadStatus, downloadedVal, totalFileSize)
        }
    }

    /**
     * Cancelling makes the copy loop stop at its next isActive check, and the worker then records
     * Canceled; before exec there is no job and nothing happens.
     */
    fun cancel() {
        downloadJob?.cancel()
    }

    /**
     * An empty computed or expected checksum always counts as invalid.
     */
    fun checkValidFile() : Boolean {
        makeFilePath()
        val check = getFileChecksum()
        return check.isNotEmpty() && checksum.isNotEmpty() && check.equals(checksum, true)
    }

    fun exec() {
        // Holds the size from an earlier run until the server's content length gives the new
        // total.
        var totalVal = totalFileSize

        val downloadJob = CoroutineScope(Dispatchers.IO).launch {
            var wrt: RandomAccessFile? = null
            var resultBody: ResponseBody? = null
            downloadResult = DownloadResult.Ok

            if (isCancelled()) {
                downloadResult = DownloadResult.Canceled
            } else {
                try {
                    makeFilePath()
                    // "rw" creates the file if it is missing and keeps existing bytes as the
                    // resume point. The file's folders are made first.
                    File(realFilePath).parentFile?.mkdirs()
                    wrt = RandomAccessFile(realFilePath, "rw")

                    // The bytes already on disk are the resume point, and seeking to the end makes
                    // new bytes append after them.
                    downloadedVal = wrt.length()
                    val requestBuilder = Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK)

                    // A resumed download asks for the rest with "bytes=N-", for example
                    // "bytes=4000-" when 4000 bytes exist; a fresh one asks for deflate encoding
                    // instead.
                    val field = if (downloadedVal > 0) {
                        wrt.seek(downloadedVal)
                        "Range" to String.format(Locale.US, "bytes=%d-", downloadedVal)
                    } else {
                        "Accept-Encoding" to "deflate"
                    }
                    requestBuilder.addHeader(field.first, field.second)

                    // A failed HTTP status is turned into an IOException so it ends up as
                    // ConnectionFailed.
                    val response: Response? = httpClient.newCall(requestBuilder.build()).execute()
                    if (response == null || !response.isSuccessful) {
                        response?.close()
                        throw IOException("Unexpected code $response")
                    }
                    // A plain 200 to a range request carries the whole file, so it is written
                    // from the start instead of after the bytes on disk.
                    if (downloadedVal > 0 && response.code == HttpURLConnection.HTTP_OK) {
                        wrt.setLength(0)
                        downloadedVal = 0
                    }
                    resultBody = response.body
                    resultBody?.run {
                        val contentLength = contentLength()
                        if (contentLength == -1L) {
                            throw IOException("content length is -1 $response")
                        }

                        // The total is the remaining length plus the bytes on disk: 4000 bytes on
                        // disk and a 206 reply of 6000 bytes give 10000. It is saved under the
                        // file path, and isFileDownloadComplete compares it with the file length.
                        totalVal = contentLength + downloadedVal

                        totalFileSize = totalVal
                        val editor = preferences.edit()
                        editor.putLong(realFilePath, totalVal)
                        editor.apply()

                        downloadStatus = DownloadStatus.DoneGetfileSize
                        notifyStatus(downloadStatus, downloadedVal, totalVal)
                        // Only the bytes still to come are compared with the free space;
                        // StorageFailed makes the copy step below be skipped.
                        val availableSpace = SSFileHelper.getUsableSpace(File(rootPath))
                        if (contentLength > availableSpace) {
                            downloadResult = DownloadResult.StorageFailed
                        }
                    }
                } catch (ie: IOException) {
                    downloadResult = DownloadResult.ConnectionFailed
                } catch (e: Exception) {
                    downloadResult = DownloadResult.UnknownFailed
                }
            }

            // Bytes are copied only when setup succeeded, the job is still active and a body
            // exists.
            if ((downloadResult == DownloadResult.Ok) && isActive && resultBody != null) {
                var bytesRead: Int

                var percentage = -1
                val buffer = ByteArray(BUFFER_SIZE)
                var inputStream: InputStream? = null
                try {
                    inputStream = resultBody?.byteStream()
                    // read from the socket
                    while(isActive) {
                        bytesRead = inputStream!!.read(buffer, 0, BUFFER_SIZE)
                        if (bytesRead == -1) {
                            break
                        }
                        // write output
                        wrt!!.write(buffer, 0, bytesRead)
                        downloadedVal += bytesRead.toLong()

                        // Progress is measured in units of progressMax: with 1000, 2500 of 10000
                        // bytes gives 250. The receiver is told only when this value changes, not
                        // on every buffer.
                        val percentageVal = (downloadedVal * progressMax / totalVal).toInt()
                        if (percentage != percentageVal) {
                            percentage = percentageVal
                            downloadStatus = DownloadStatus.DownloadingNow
                            notifyStatus(downloadStatus, downloadedVal, totalVal)
                        }
                    }
                } catch (ie: IOException) {
                    downloadResult = DownloadResult.ConnectionFailed
                } catch (e: Exception) {
                    downloadResult = DownloadResult.UnknownFailed
                } finally {
                    try {
                        inputStream?.close()
                    } catch (e: Exception) {
                    }
                }
            }

            // The body and the file are closed on every path, including failures and cancellation.
            try {
                resultBody?.close()
            } catch (e: Exception){
                Logger.error(LOGTAG, "", e)
            }

            try {
                wrt?.close()
            } catch (e: Exception) {
                Logger.error(LOGTAG, "", e)
            }

            // Cancellation overrides any other result, and a byte count that differs from the
            // total marks the run as failed, for example when the stream ends early without an
            // exception.
            if (!isActive) {
                downloadResult = DownloadResult.Canceled
            } else if (downloadResult == DownloadResult.Ok && downloadedVal != totalVal) {
                downloadResult = DownloadResult.UnknownFailed
            }

            downloadStatus = DownloadStatus.Done
        }
        // Storing the job lets cancel and isCancelled act on this run.
        this@SSDownloadTask.downloadJob = downloadJob

        // The watcher waits for the worker to finish and then reports Done for a normal finish or
        // Canceled for a cancelled one.
        CoroutineScope(Dispatchers.IO).launch {
            if (!downloadJob.isActive) {
                downloadJob.start()
            }
            downloadJob.join()
            if (downloadJob.isCompleted && !downloadJob.isCancelled) {
                onPostExecute()
            } else if (downloadJob.isCancelled) {
                onCancelled()
            }
        }
    }

    fun getDownloadResult(): DownloadResult {
        return try {
            downloadResult
        } catch (e: CancellationException) {
            DownloadResult.Canceled
        } catch (e: Exception) {
            DownloadResult.NotFinished
        }
    }

    fun isCancelled() : Boolean {
        return downloadJob?.isCancelled ?: false
    }

    /**
     * When no size was saved, the default of -1 can never equal a file length, so the result is
     * false.
     */
    fun isFileDownloadComplete(): Boolean {
        makeFilePath()

        val file = File(realFilePath)
        if (!file.exists()) {
            return false
        }

        val currentFileSize = file.length()
        val fileSize = preferences.getLong(realFilePath, -1L)
        return (currentFileSize == fileSize)
    }

    fun isFileExist(): Boolean {
        makeFilePath()

        val file = File(realFilePath)
        if (!file.exists()) {
            return false
        }
        return true
    }

    /**
     * values[0] is a DownloadStatus position, values[1] the current bytes and values[2] the total:
     * (3, 500, 1000) reports DownloadingNow at 500 of 1000.
     */
    fun onProgressUpdate(vararg values: Long) {
        downloadTaskReceiver?.onDownloadTaskStatus(this@SSDownloadTask, key, DownloadStatus.values()[values[0].toInt()], values[1], values[2])
    }

    fun setDownloadTaskReceiver(receiver: IOnDownloadTaskReceiver) {
        downloadTaskReceiver = receiver
    }

    /**
     * Sets the scale for progress values; the default of 1000 gives steps of one tenth of a
     * percent.
     */
    private var progressMax = 1000

    fun setProgressMax(progressMax: Int) {
        this.progressMax = progressMax
    }

    fun setRootPath(rootPath: String) {
        this.rootPath = rootPath
    }

    /**
     * Maps each file path to the total size expected for it, so a partly downloaded file can be
     * told apart from a finished one.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("SSDownloadTaskFile", Context.MODE_PRIVATE)

    /**
     * A cancelled or unsuccessful run returns false without reading the file. Deleting a
     * mismatched file means the next exec starts from zero rather than resuming after bad bytes.
     */
    fun validateCheckSum(deleteInvalid: Boolean): Boolean {
        try {
            if (isCancelled() || getDownloadResult() != DownloadResult.Ok) {
                return false
            }
            if (checkValidFile()) {
                return true
            }
            if (deleteInvalid) {
                val file = File(realFilePath)
                if (file.exists()) {
                    file.delete()
                }
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    companion object {
        /**
         * Every task shares this client unless it is replaced.
         */
        var httpClient = OkHttpClient()
        const val BUFFER_SIZE = 8 * 1024
        const val ConnectionFailed = 0
        const val LOGTAG = "SSDownloadTask"
        const val StorageFailed = 1
    }
}
