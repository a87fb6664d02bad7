/*
 * Receives the result of downloading the remote list data and moves the patcher's state machine
 * accordingly. A download error, an unfinished download, a non-200 response, text that does not
 * parse as JSON, or an empty data field all lead to StateEnd. A non-empty data field records the
 * list path as the latest, stores the config as prevConfig, writes the text from decodeListData to
 * internal storage at the list's local path, and moves on to StateDiffList.
 */
package kr.co.sysavan.sspatcher

import android.util.Log
import java.net.HttpURLConnection
import org.json.JSONException
import org.json.JSONObject

internal class UpdateCheckCallback(private val downloader: LiteFileDownloadManager, private val listData: AppPatcher.ListData, private val task: UpdateCheckTask) :
    LiteFileDownloadManager.DownloadListener {
    override fun onComplete(responseCode: Int, finished: Boolean, isError: Boolean) {
        if (isError || !finished) {
            task.patcher.transitionTo(AppPatcher.PatchState.StateEnd)
            return
        }

        // A successful response other than HTTP 200 ends patching as a failed one does.
        if (!finished || responseCode != HttpURLConnection.HTTP_OK) {
            task.patcher.transitionTo(AppPatcher.PatchState.StateEnd)
            return
        }

        val cfg = AppPatcher.ListConfig()
        val listDataJSon = task.patcher.decodeListData(downloader.getBody())
        var exist = false
        try {
            val json = JSONObject(listDataJSon)
            // A missing data key leaves an empty string, which the check below treats like no
            // update.
            cfg.data = json.optString("data", "")
            exist = true
        } catch (e: JSONException) {
            Logger.logMessage("sspatcher", e.toString())
        }

        if (!exist) {
            Log.d("sspatcher", "Update files are not found.")
            task.patcher.transitionTo(AppPatcher.PatchState.StateEnd)
            return
        }

        if (cfg.data.isNotEmpty()) {
            task.patcher.saveLatestListDataFile(listData.localPath)
            task.patcher.prevConfig = cfg
            // The file is written after the config is stored, so later runs of UpdateCheckTask can
            // hash and reuse this copy.
            SSFileHelper.writeText(SSFileHelper.internalFile(listData.localPath), listDataJSon)

            task.patcher.transitionTo(AppPatcher.PatchState.StateDiffList)
        } else {
            task.patcher.transitionTo(AppPatcher.PatchState.StateEnd)
        }
    }
}
