/*
 * Decides whether the cached list data can be reused or must be fetched again, then drives the
 * patcher toward StateDiffList. The local copy counts as up to date when it exists and either
 * auto-check is off or its MD5 matches the listed checksum. In that case its data field fills both
 * latestConfig and prevConfig, and a different, previously saved list file may override
 * latestConfig. Otherwise a download with max retries set to 3 is started, and UpdateCheckCallback
 * makes the next transition.
 */
package kr.co.sysavan.sspatcher

import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

internal class UpdateCheckTask(val patcher: AppPatcher) : Runnable {

    override fun run() {
        var upToDate = false

        // With no list data, the task returns without any state transition.
        val listData = patcher.listData ?: return

        val localPath = listData.localPath
        // Characters up to space are trimmed and the result is lowercased; the md5 comparison
        // below also ignores case.
        val checksum = listData.checksum.trim { it <= ' ' }.lowercase(Locale.US)

        val localFile = SSFileHelper.internalFile(localPath)
        if (localFile.exists()) {
            upToDate = if (patcher.autoCheckEnabled) {
                checksum.equals(SSFileHelper.md5(localFile), true)
            } else {
                true
            }
        }

        val cfg = AppPatcher.ListConfig()
        var exist = false
        if (upToDate) {
            // If this text is empty or does not parse, exist stays false and the task falls
            // through to downloading even though the local file matched.
            val localStr = patcher.decodeListData(null)
            if (localStr.isNotEmpty()) {
                try {
                    val json = JSONObject(localStr)
                    cfg.data = json.optString("data", "")
                    exist = true
                } catch (e: JSONException) {
                    Logger.logMessage("sspatcher", e.toString())
                }
            }
        }

        // Both configs start as the same object, empty unless the local data was read.
        patcher.latestConfig = cfg
        patcher.prevConfig = cfg

        if (upToDate && exist) {
            val savedListDataFile = patcher.loadLatestListDataFile()
            // A saved file equal to the current local path, ignoring case, is skipped because its
            // data is already in cfg.
            if (savedListDataFile.isNotEmpty() && !savedListDataFile.equals(listData.localPath, true)) {
                val cfg2 = AppPatcher.ListConfig()
                val listDataJSon = patcher.readFileAsText(savedListDataFile)
                if (listDataJSon.isNotEmpty()) {
                    try {
                        val json = JSONObject(listDataJSon)
                        cfg2.data = json.optString("data", "")
                        patcher.latestConfig = cfg2
                    } catch (e: JSONException) {
                        Logger.logMessage("sspatcher", e.toString())
                    }
                }
            }

            // Records the current list path so the next run compares against it.
            patcher.saveLatestListDataFile(listData.localPath)
        } else {
            // With no URL to fetch, the task still moves to StateDiffList, with empty configs.
            if (listData.url.isNotEmpty()) {
                val downloader = LiteFileDownloadManager(listData.url)
                downloader.setMaxRetries(3)
                downloader.setListener(UpdateCheckCallback(downloader, listData, this))
                downloader.startDownload()
                // Returning here leaves the transition to UpdateCheckCallback once the download
                // completes.
                return
            }
        }

        patcher.transitionTo(AppPatcher.PatchState.StateDiffList)
    }
}
