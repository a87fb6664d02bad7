/*
 * Schedules and cancels local notifications by string key, handing them to SSLocalPush with the
 * stored Application as context. Each key is hashed into an integer request code, so adding and
 * removing under one key touch the same entry. setApplication must run first; until then adds and
 * removes do nothing.
 */
package kr.co.sysavan

import android.app.Application
import kr.co.sysavan.sspush.LocalPushInfo
import kr.co.sysavan.sspush.SSLocalPush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

object SSGameLocalPush {

    var app : Application? = null

    @JvmStatic
    fun addLocalPush(key : String , time : String? , msg : String ,
                     index : Int ,
                     picturePath:String){

        val now = Calendar.getInstance()

        // The time is read as fourteen digits (year, month, day, hours, minutes, seconds) in the
        // device's default time zone.
        val format = SimpleDateFormat("yyyyMMddHHmmss")
        try {
            format.parse(time ?: return)
        } catch (e: ParseException) {
            // A missing or unreadable time schedules nothing, as a past time does.
            return
        }
        // After a successful parse, the format's own calendar holds the parsed moment, and that
        // calendar object is what gets scheduled.
        val calendar = format.getCalendar()

        if(calendar.before(now)){
            return
        }

        // drop any push already registered under the same key
        removeLocalPush(key)

        // The removal above runs on the caller's thread, but the add runs later on a background
        // dispatcher.
        CoroutineScope(Dispatchers.Default).launch {
            app?.let {
                // This always yields the text of an empty JSON object.
                var extra = try {
                    JSONObject().toString()
                }
                catch(e:Exception){
                    "{}"
                }
                val reqCode = convertKeyToReqCode(key)

                val info = LocalPushInfo(reqCode,
                calendar,
                msg,
                extra,
                picturePath,
                false)
                SSLocalPush.add(it,info)
            }
        }
    }

    @JvmStatic
    private fun convertKeyToReqCode(key:String):Int{
        // Equal keys always give equal codes, which is how removeLocalPush reaches the push added
        // under a key.
        return key.hashCode()
    }

    @JvmStatic
    fun removeAllLocalPushes(){
        app?.let{
            // Every registered push is removed by its own request code, not only those added
            // through addLocalPush.
            val pushList = SSLocalPush.getAll(it)

            for(info in pushList){
                SSLocalPush.remove(it,info.reqCode)
            }
        }
    }

    @JvmStatic
    fun removeLocalPush(key : String){
        app?.let{
            val reqCode = convertKeyToReqCode(key)
            SSLocalPush.remove(it, reqCode)
        }
    }

    @JvmStatic
    fun setApplication(application: Application) {
        app = application;
    }
}
