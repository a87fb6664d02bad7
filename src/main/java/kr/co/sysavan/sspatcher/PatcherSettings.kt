package kr.co.sysavan.sspatcher

import android.app.Application
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The player's side of the game service. Each call is one JSON POST to serviceUrl + its path,
 * carrying the player's appId, made on the service's own thread in call order. The listener is
 * called on that thread with whether the service answered 2xx with a JSON object, and that object
 * (null on failure).
 */
object PatcherSettings {
    private const val TAG = "PatcherSettings"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    val settings = Settings()

    interface GetMetaListener {
        fun onSSApiPlayerGetMeta(success: Boolean, obj: Any?)
    }

    interface SetMetaListener {
        fun onSSApiPlayerSetMeta(success: Boolean)
    }

    interface ClearMetaListener {
        fun onSSApiPlayerClearMeta(success: Boolean, tag: String)
    }

    interface SetMetaExtensionListener {
        fun onSSApiPlayerSetMetaExtension(success: Boolean, obj: Any?, tag: String)
    }

    /** registered: this call made a new registration (false when it logged into an existing one). */
    interface RegisteredListener {
        fun onSSApiPlayerRegistered(success: Boolean, registered: Boolean)
    }

    interface ConnectMetaListener {
        fun onSSApiPlayerGetMetaByConnectId(success: Boolean, obj: Any?, tag: String)
    }

    interface EventListListener {
        fun onSSApiEventList(success: Boolean, obj: Any?)
    }

    /** code: the service's result code, -1 when it gave none. */
    interface EventAppliedListener {
        fun onSSApiEventApplied(success: Boolean, code: Int)
    }

    interface CounterSetListener {
        fun onSSApiCounterDetailSet(success: Boolean, key: String, obj: Any?)
    }

    interface CounterGetListener {
        fun onSSApiCounterDetailGet(success: Boolean, key: String, obj: Any?)
    }

    interface SendPaymentListener {
        fun onSSApiConnectkakaoSendPayment(success: Boolean)
    }

    class Settings internal constructor() {
        lateinit var application: Application

        /** The game service's base url, without a trailing slash. */
        @Volatile
        var serviceUrl: String = "https://gameservice.example/api"

        /** The player's id at the service, from a registration; "" before one and after logout. */
        @Volatile
        var appId: String = ""
            private set

        /** The Kakao or Facebook account a registration logged in with; "" for a realm's guest. */
        @Volatile
        var accountId: String = ""
            private set

        /** The player's name, given with an account login. */
        @Volatile
        var playerName: String = ""
            private set

        private val executor = SSOneThreadExecutor("SSGameService")
        private val httpClient: OkHttpClient = HttpClientHolder.instance.httpClient

        fun getMetaByKey(key: String, listener: GetMetaListener) =
            request("/player/meta/get", JSONObject().put("key", key)) { ok, result ->
                listener.onSSApiPlayerGetMeta(ok, result)
            }

        fun setPlayerMeta(key: String, value: String, listener: SetMetaListener) =
            request("/player/meta/set", JSONObject().put("key", key).put("value", value)) { ok, _ ->
                listener.onSSApiPlayerSetMeta(ok)
            }

        fun clearPlayerMeta(key: String, tag: String, listener: ClearMetaListener) =
            request("/player/meta/clear", JSONObject().put("key", key)) { ok, _ ->
                listener.onSSApiPlayerClearMeta(ok, tag)
            }

        /**
         * The service applies operation (such as "set" or "add") with value to key; the
         * result holds getKey's value.
         */
        fun setPlayerMetaExtension(
            key: String, value: String, tag: String, getKey: String, operation: String,
            listener: SetMetaExtensionListener
        ) = request(
            "/player/meta/extension",
            JSONObject().put("key", key).put("value", value).put("getKey", getKey).put("operation", operation)
        ) { ok, result ->
            listener.onSSApiPlayerSetMetaExtension(ok, result, tag)
        }

        fun logout() {
            appId = ""
            accountId = ""
            playerName = ""
        }

        fun registerToRealm(realm: String, listener: RegisteredListener) =
            register("/player/realm", JSONObject().put("realm", realm), listener)

        fun registerToKakao(
            realm: String, userId: String, accessToken: String, clientId: String, sdkVer: String,
            listener: RegisteredListener
        ) = register(
            "/player/link/kakao",
            JSONObject().put("realm", realm).put("userId", userId).put("accessToken", accessToken)
                .put("clientId", clientId).put("sdkVer", sdkVer),
            listener
        )

        fun registerToFacebook(
            realm: String, userId: String, accessToken: String, clientId: String,
            listener: RegisteredListener
        ) = register(
            "/player/link/facebook",
            JSONObject().put("realm", realm).put("userId", userId).put("accessToken", accessToken)
                .put("clientId", clientId),
            listener
        )

        fun getMetaByKakaoId(userId: String, clientId: String, key: String, tag: String, listener: ConnectMetaListener) =
            getMetaByConnectId("kakao", userId, clientId, key, tag, listener)

        fun getMetaByFacebookId(userId: String, clientId: String, key: String, tag: String, listener: ConnectMetaListener) =
            getMetaByConnectId("facebook", userId, clientId, key, tag, listener)

        fun getEventList(refresh: Boolean, listener: EventListListener) =
            request("/event/list", JSONObject().put("refresh", refresh)) { ok, result ->
                listener.onSSApiEventList(ok, result)
            }

        fun applyEvent(eventId: Int, listener: EventAppliedListener) =
            request("/event/apply", JSONObject().put("eventId", eventId)) { ok, result ->
                listener.onSSApiEventApplied(ok, result?.optInt("code", -1) ?: -1)
            }

        fun setCounter(key: String, value: Int, extra1: String, extra2: String, listener: CounterSetListener) =
            request(
                "/counter/set",
                JSONObject().put("key", key).put("value", value).put("extra1", extra1).put("extra2", extra2)
            ) { ok, result ->
                listener.onSSApiCounterDetailSet(ok, key, result)
            }

        fun getCounter(key: String, listener: CounterGetListener) =
            request("/counter/get", JSONObject().put("key", key)) { ok, result ->
                listener.onSSApiCounterDetailGet(ok, key, result)
            }

        fun sendPaymentToKakao(
            userId: String, clientId: String, platform: String, os: String, price: String,
            currency: String, countryIso: String, listener: SendPaymentListener
        ) = request(
            "/kakao/payment",
            JSONObject().put("userId", userId).put("clientId", clientId).put("platform", platform).put("os", os)
                .put("price", price).put("currency", currency).put("countryIso", countryIso)
        ) { ok, _ ->
            listener.onSSApiConnectkakaoSendPayment(ok)
        }

        /** The answer names the player, the account and player name (if any) and whether it is new. */
        private fun register(path: String, body: JSONObject, listener: RegisteredListener) {
            body.put("deviceId", DeviceIdProvider.getDeviceId(application))
            request(path, body) { ok, result ->
                if (result != null) {
                    appId = result.optString("appId")
                    accountId = result.optString("accountId")
                    playerName = result.optString("playerName")
                }
                listener.onSSApiPlayerRegistered(ok, result?.optBoolean("registered") ?: false)
            }
        }

        private fun getMetaByConnectId(
            service: String, userId: String, clientId: String, key: String, tag: String,
            listener: ConnectMetaListener
        ) = request(
            "/player/lookup/$service",
            JSONObject().put("userId", userId).put("clientId", clientId).put("key", key)
        ) { ok, result ->
            listener.onSSApiPlayerGetMetaByConnectId(ok, result, tag)
        }

        private fun request(path: String, body: JSONObject, done: (Boolean, JSONObject?) -> Unit) {
            val url = serviceUrl + path
            executor.execute {
                // read here, so a call queued behind a registration sends the id it set
                body.put("appId", appId)
                var result: JSONObject? = null
                try {
                    val req = Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()
                    httpClient.newCall(req).execute().use { res ->
                        val answer = JSONObject(res.body!!.string())
                        if (res.isSuccessful) result = answer
                    }
                } catch (t: Throwable) {
                    Logger.error(TAG, "$path failed", t)
                }
                done(result != null, result)
            }
        }
    }
}
