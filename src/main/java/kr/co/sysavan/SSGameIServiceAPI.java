/*
 * Static bridge between native game code and the patcher's player, event, counter and payment
 * services. Each request method calls PatcherSettings.INSTANCE.getSettings() with a listener, and
 * the call returns before the result arrives. When a listener fires, it wraps the result in a
 * Runnable and hands it to the shared queueMessage, and that Runnable then calls the matching
 * native on... callback. Some successful meta lookups also store the result, encrypted with
 * StringCipher, in one of two static Hashtables, and playerGetLocalMetaByKey can later read the
 * player's table back without a request. If queueMessage is null when a result arrives, the result
 * is dropped and no native callback runs.
 */
package kr.co.sysavan;

import android.app.Activity;

import java.util.Hashtable;

import kr.co.sysavan.sspatcher.PatcherSettings;
import kr.co.sysavan.sspatcher.StringCipher;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

import org.json.JSONObject;

/// @classname SSGameIServiceAPI
/// @class
/// @brief SSGameIService에 대한 JAVA용 인터페이스입니다.
public
final class SSGameIServiceAPI
{
    /**
     * Adds no members to CommonGLQueueMessage; the queue field and setQueueMessage take the base
     * type.
     */
    public interface SSGameIServiceAPIQueueMessage extends CommonGLQueueMessage
    {
    }

    /**
     * Fixed seed used for every encrypt and decrypt of cached meta, so values written by
     * setEncryptVal can be read back by getDecryptVal.
     */
    private static final String defaultSeed = "PLACEHOLDER_SEED";
    /**
     * Encrypted cache of the player's own meta, keyed by the requested key. Successful
     * playerGetMetaByKey calls fill it under their key, and playerSetMetaExtensionByKey fills it
     * under its getKey. playerGetLocalMetaByKey reads it, and clearLocalMeta empties it. Hashtable
     * is synchronized, so writes from the queue's thread and reads from callers on other threads
     * do not corrupt the table.
     */
    private static final Hashtable<String, Object> info = new Hashtable<String, Object>();
    /**
     * Encrypted cache filled by successful Kakao-id and Facebook-id meta lookups, keyed by the
     * requested key; clearLocalMeta leaves it untouched.
     */
    private static final Hashtable<String, Object> kakaoInfo = new Hashtable<String, Object>();
    /**
     * Last Activity passed to setActivity.
     */
    private static Activity activity;
    /**
     * Queue that every listener hands its Runnable to; while it is null, results from
     * PatcherSettings are discarded and no native callback fires.
     */
    private static CommonGLQueueMessage queueMessage;
    /**
     * The sole instance, since the constructor is private; it is the only way to call
     * clearLocalMeta, the one non-static method.
     */
    public static final SSGameIServiceAPI INSTANCE = new SSGameIServiceAPI();

    static
    public final
    void setActivity(final Activity act)
    {
        // act is dereferenced right after this assignment, so passing null throws
        // NullPointerException after the field has already been set; the patcher settings receive
        // the Application, not the Activity.
        activity = act;
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .setApplication(act.getApplication());
    }

    private
    SSGameIServiceAPI() {
        super();
    }

    static
    public final
    void setQueueMessage(CommonGLQueueMessage queueMessage)
    {
        // Each listener reads this field when its result arrives, not when the request is made, so
        // a queue set after a request was sent still receives that request's result.
        SSGameIServiceAPI.queueMessage = queueMessage;
    }

    public final
    void clearLocalMeta()
    {
        // Empties only the player's own cache; entries in kakaoInfo stay.
        SSGameIServiceAPI.info.clear();
    }

    /**
     * The native callbacks are bound through JNI and run only inside Runnables given to
     * queueMessage, so they execute on whatever thread that queue runs tasks on.
     */
    public static final native
    void onPlayerGetMetaByKey(boolean success, String meta);

    public static final native
    void onPlayerSetMetaByKey(boolean success);

    public static final native
    void onPlayerClearMetaByKey(boolean success, String tag);

    public static final native
    void onPlayerSetMetaExtensionByKey(boolean success, String meta, String tag);

    public static final native
    void onPlayerRegisterToKakao(boolean success, boolean registered);

    public static final native
    void onPlayerRegisterToFacebook(boolean success, boolean registered);

    public static final native
    void onPlayerGetMetaByKakaoId(boolean success, String meta, String tag);

    public static final native
    void onPlayerGetMetaByFacebookId(boolean success, String meta, String tag);

    public static final native
    void onPlayerRegisterToRealm(boolean success, boolean registered);

    public static final native
    void onEventList(boolean success, String list);

    public static final native
    void onEventApply(boolean success, int eventId, int code);

    public static final native
    void onCounter(boolean success, String key, int value);

    public static final native
    void onSendPaymentToKakao(boolean success);

    /// @fn playerGetMetaByKey
    /// @brief 플레이어의 메타 데이터를 조회한다.<br/>
    /// 결과는 JSON 형태의 문자열로 전달된다.
    ///
    /// **Callback 함수**
    /// - onPlayerGetMetaByKey
    static
    public final
    void playerGetMetaByKey(final String key)
    {
        // The listener can fire after this method returns; a null result object is reported as the
        // string {}.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .getMetaByKey(key, (new kr.co.sysavan.sspatcher.PatcherSettings.GetMetaListener() {
                    @Override
                    public void onSSApiPlayerGetMeta(final boolean success, final Object obj) {
                        // The text is taken here, before queuing, so the Runnable captures an
                        // immutable String rather than the listener's object.
                        final String v = obj != null ? obj.toString() : "{}";
                        // Read once into a local, so the null check and the run call use the same
                        // queue even if setQueueMessage runs in between.
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new Runnable() {
                                public final void run() {
                                    // Only a success is cached, and it goes under the request key;
                                    // a failure leaves any earlier cached value in place but still
                                    // passes its text to native, for example {} when the object
                                    // was null.
                                    if (success)
                                    {
                                        SSGameIServiceAPI.setEncryptVal(key, v, SSGameIServiceAPI.info);
                                        SSGameIServiceAPI.onPlayerGetMetaByKey(true, v);
                                    }
                                    else
                                        SSGameIServiceAPI.onPlayerGetMetaByKey(false, v);
                                }
                            }));
                    }
                }));
    }

    static
    public final
    String playerGetLocalMetaByKey(final String key)
    {
        // Returns the decrypted cached value, or an empty string when the key was never cached or
        // decryption throws; no request is made.
        return getDecryptVal(key, SSGameIServiceAPI.info);
    }

    /// @fn playerSetMetaByKey
    /// @brief 플레이어의 메타 데이터를 저장한다.
    ///
    /// **Callback 함수**
    /// - onPlayerSetMetaByKey
    static
    public final
    void playerSetMetaByKey(final String key, final String value) throws Throwable
    {
        // Nothing is cached here, so storing a value does not update info, and
        // playerGetLocalMetaByKey keeps returning the old value until a later get succeeds.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .setPlayerMeta(key, value, (new kr.co.sysavan.sspatcher.PatcherSettings.SetMetaListener() {
                    @Override
                    public void onSSApiPlayerSetMeta(final boolean success) {
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new PlayerSetMetaTask(success)));
                    }
                }));
    }

    /// @fn playerClearMetaByKey
    /// @brief 플레이어의 메타 데이터를 제거한다.
    ///
    /// **Callback 함수**
    /// - onPlayerClearMetaByKey
    static
    public final
    void playerClearMetaByKey(String key, final String tag) throws Throwable
    {
        // The native callback gets the tag that the listener reports back, not this parameter; the
        // local cache is not changed.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .clearPlayerMeta(key, tag, (new kr.co.sysavan.sspatcher.PatcherSettings.ClearMetaListener() {
                    @Override
                    public void onSSApiPlayerClearMeta(final boolean success, final String tag) {
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new PlayerClearMetaTask(success, tag)));
                    }
                }));
    }

    static
    public final
    void playerSetMetaExtensionByKey(
            final String key, final String value, final String tag,
            final String getKey, final String operation
    ) throws Throwable
    {
        // A success is cached under getKey, not key, so playerGetLocalMetaByKey(getKey) afterwards
        // returns the text of the object this call got back.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .setPlayerMetaExtension(key, value, tag, getKey, operation,
                        (new kr.co.sysavan.sspatcher.PatcherSettings.SetMetaExtensionListener() {
                            @Override
                            public void onSSApiPlayerSetMetaExtension(
                                    final boolean success, final Object obj, final String tag
                            ) {
                                final String v = obj != null ? obj.toString() : "{}";
                                CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                                if (queueMessage != null)
                                    queueMessage.run((new Runnable() {
                                        public final void run() {
                                            if (success)
                                            {
                                                SSGameIServiceAPI.setEncryptVal(getKey, v, SSGameIServiceAPI.info);
                                                SSGameIServiceAPI.onPlayerSetMetaExtensionByKey(true, v, tag);
                                            }
                                            else
                                                SSGameIServiceAPI.onPlayerSetMetaExtensionByKey(false, v, tag);
                                        }
                                    }));
                            }
                        }));
    }

    /// @fn playerLogout
    /// @brief 플레이어 로그아웃 API
    static
    public final
    void playerLogout()
    {
        // Only forwards to PatcherSettings; info and kakaoInfo keep their entries, so
        // clearLocalMeta has to be called separately to drop the player's cache.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .logout();
    }

    /// @fn playerRegisterToKakao
    /// @brief 연결 서비스(카카오톡) 접속
    ///
    /// **Callback 함수**
    /// - onPlayerRegisterToKakao
    static
    public final
    void playerRegisterToKakao(
            String realm, String userId, String accessToken, String clientId, String sdkVer
    ) throws Throwable
    {
        // success and registered are forwarded separately and unchanged through
        // PlayerRegisterToKakaoTask; nothing is cached.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
        .registerToKakao(
                realm, userId, accessToken, clientId, sdkVer,
                (new kr.co.sysavan.sspatcher.PatcherSettings.RegisteredListener() {
                    @Override
                    public void onSSApiPlayerRegistered(final boolean success, final boolean registered) {
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new PlayerRegisterToKakaoTask(success, registered)));
                    }
                }));
    }

    /// @fn playerRegisterToFacebook
    /// @brief 연결 서비스(페이스북) 접속
    ///
    /// **Callback 함수**
    /// - onPlayerRegisterToFacebook
    static
    public final
    void playerRegisterToFacebook(
            String realm, String userId, String accessToken, String clientId
    ) throws Throwable
    {
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
        .registerToFacebook(
                realm, userId, accessToken, clientId,
                (new kr.co.sysavan.sspatcher.PatcherSettings.RegisteredListener() {
                    @Override
                    public void onSSApiPlayerRegistered(final boolean success, final boolean registered) {
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new PlayerRegisterToFacebookTask(success, registered)));
                    }
                }));
    }

    /// @fn playerGetMetaByKakaoId
    /// @brief 연결 서비스 유저 정보 조회 (카카오톡)<br/>
    /// 카카오톡 연결 서비스 유저 정보를 조회한다.
    ///
    /// **Callback 함수**
    /// - onPlayerGetMetaByKakaoId
    static
    public final
    void playerGetMetaByKakaoId(String userId, String clientId, String key, final String tag) throws Throwable
    {
        // Results are cached in kakaoInfo rather than info, so playerGetLocalMetaByKey does not
        // see them and clearLocalMeta does not remove them; the tag sent to native is the one the
        // listener reports.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
        .getMetaByKakaoId(
                userId, clientId, key, tag,
                (new kr.co.sysavan.sspatcher.PatcherSettings.ConnectMetaListener() {
                    @Override
                    public void onSSApiPlayerGetMetaByConnectId(
                            final boolean success, final Object obj, final String tag
                    )
                    {
                        final String v = obj != null ? obj.toString() : "{}";
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new Runnable() {
                                public final void run() {
                                    if (success)
                                    {
                                        SSGameIServiceAPI.setEncryptVal(key, v, SSGameIServiceAPI.kakaoInfo);
                                        SSGameIServiceAPI.onPlayerGetMetaByKakaoId(true, v, tag);
                                    }
                                    else
                                        SSGameIServiceAPI.onPlayerGetMetaByKakaoId(false, v, tag);
                                }
                            }));
                    }
                }));
    }

    /// @fn playerGetMetaByFacebookId
    /// @brief 연결 서비스 유저 정보 조회 (페이스북)<br/>
    /// 페이스북 연결 서비스 유저 정보를 조회한다.
    ///
    /// **Callback 함수**
    /// - onPlayerGetMetaByFacebookId
    static
    public final
    void playerGetMetaByFacebookId(String userId, String clientId, String key, final String tag) throws Throwable
    {
        // A success is cached in kakaoInfo under key, the same table the Kakao lookup writes, so
        // when both lookups use one key the entry holds whichever result arrived last.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
        .getMetaByFacebookId(
                userId, clientId, key, tag,
                (new kr.co.sysavan.sspatcher.PatcherSettings.ConnectMetaListener() {
                    @Override
                    public void onSSApiPlayerGetMetaByConnectId(
                            final boolean success, final Object obj, final String tag
                    )
                    {
                        final String v = obj != null ? obj.toString() : "{}";
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new Runnable() {
                                public final void run() {
                                    if (success)
                                    {
                                        SSGameIServiceAPI.setEncryptVal(key, v, SSGameIServiceAPI.kakaoInfo);
                                        SSGameIServiceAPI.onPlayerGetMetaByFacebookId(true, v, tag);
                                    }
                                    else
                                        SSGameIServiceAPI.onPlayerGetMetaByFacebookId(false, v, tag);
                                }
                            }));
                    }
                }));
    }

    /// @fn playerRegisterToRealm
    /// @brief 플레이어를 realm에 등록한다.
    ///
    /// **Callback 함수**
    /// - onPlayerRegisterToRealm
    static
    public final
    void playerRegisterToRealm(String realm) throws Throwable
    {
        // Same path as the Kakao and Facebook registrations: both flags reach native through
        // PlayerRegisterToRealmTask, and nothing is cached.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
        .registerToRealm(realm, (new kr.co.sysavan.sspatcher.PatcherSettings.RegisteredListener() {
            @Override
            public void onSSApiPlayerRegistered(final boolean success, final boolean registered) {
                CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                if (queueMessage != null)
                    queueMessage.run((new PlayerRegisterToRealmTask(success, registered)));
            }
        }));
    }

    /// @fn eventList
    /// @brief 이벤트 리스트를 요청한다. 적용할 이벤트를 가져올 때 사용한다.
    ///
    /// **Callback 함수**
    /// - onEventList
    static
    public final
    void eventList(boolean refresh)
    {
        // refresh is passed straight to getEventList. The list text reaches native through
        // EventListTask, with {} in place of a null result, and it is not cached.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .getEventList(refresh, (new kr.co.sysavan.sspatcher.PatcherSettings.EventListListener() {
                    @Override
                    public void onSSApiEventList(final boolean success, final Object obj) {
                        final String v = obj != null ? obj.toString() : "{}";
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new EventListTask(success, v)));
                    }
                }));
    }

    /// @fn eventApply
    /// @brief 이벤트 ID를 전달하여 이벤트를 적용한다.
    ///
    /// **Callback 함수**
    /// - onEventApply
    static
    public final
    void eventApply(int eventId)
    {
        // eventId is captured from this call because the listener reports only success and a code;
        // the native callback receives all three.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
                .applyEvent(eventId, (new kr.co.sysavan.sspatcher.PatcherSettings.EventAppliedListener() {
                    @Override
                    public void onSSApiEventApplied(final boolean success, final int code) {
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new Runnable() {
                                public final void run() {
                                    if (success)
                                        SSGameIServiceAPI.onEventApply(true, eventId, code);
                                    else
                                        SSGameIServiceAPI.onEventApply(false, eventId, code);
                                }
                            }));
                    }
                }));
    }

    static
    public final
    void counter(final String key, boolean set) throws Throwable
    {
        // When set is true, the call is setCounter with the fixed argument 1 and two empty
        // strings; when it is false, the counter is only read. Both paths end in processCounter
        // with the key the listener reports.
        if (set)
            kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
            .setCounter(key, 1, "", "", (new kr.co.sysavan.sspatcher.PatcherSettings.CounterSetListener() {
                @Override
                public void onSSApiCounterDetailSet(boolean success, String key, Object obj) {
                    processCounter(success, key, obj);
                }
            }));
        else
            kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings()
            .getCounter(key, (new PatcherSettings.CounterGetListener() {
                @Override
                public void onSSApiCounterDetailGet(boolean success, String key, Object obj) {
                    processCounter(success, key, obj);
                }
            }));
    }

    /// @fn isLoggedIn
    ///
    /// 계정 연결 로그인 여부
    static
    public final
    boolean isLoggedIn()
    {
        // Logged in means PatcherSettings holds a non-blank account id; the check is local and
        // makes no request.
        return !kr.co.sysavan.util.AppContext.isBlank(
                kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings().getAccountId());
    }

    /// @fn getPlayerName
    ///
    /// 계정 연결 닉네임
    static
    public final
    String getPlayerName()
    {
        // Returns whatever PatcherSettings currently holds, with no request and no substitute for
        // null.
        return kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings().getPlayerName();
    }

    static
    public final
    void sendPaymentToKakao(String userId, String clientId, String platform, String os, String price, String currency, String countryIso) throws Throwable {
        // The seven strings are forwarded as given. Only the success flag comes back, through
        // SendPaymentToKakaoTask, and nothing is cached.
        kr.co.sysavan.sspatcher.PatcherSettings.INSTANCE.getSettings().sendPaymentToKakao(
        userId, clientId, platform, os, price, currency, countryIso,
                (new kr.co.sysavan.sspatcher.PatcherSettings.SendPaymentListener() {
                    @Override
                    public void onSSApiConnectkakaoSendPayment(final boolean success) {
                        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
                        if (queueMessage != null)
                            queueMessage.run((new SendPaymentToKakaoTask(success)));
                    }
                }));
    }

    private static
    void processCounter(final boolean success, final String key, final Object obj)
    {
        // String.valueOf turns a null obj into the text null, which JSONObject cannot parse as an
        // object, so a null result reaches native as (false, key, 0).
        final String result = String.valueOf(obj);
        CommonGLQueueMessage queueMessage = SSGameIServiceAPI.queueMessage;
        if (queueMessage != null)
            queueMessage.run((new Runnable() {
                public final void run() {
                    // value stays 0 when the text parses but has no value field, or has one that
                    // cannot be read as a number; for example, {} gives (true, key, 0).
                    int value = 0;
                    boolean parsed = false;

                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        value = jsonObject.optInt("value", value);
                        parsed = true;
                    }
                    catch (Exception e) {
                        // unparsable result: report failure with a value of 0
                    }
                    // The first argument is whether the text parsed as a JSON object, not the
                    // success flag from PatcherSettings.
                    SSGameIServiceAPI.onCounter(parsed, key, value);
                }
            }));
    }


    /**
     * Shared by playerGetLocalMetaByKey and usable with either cache table; it decrypts with
     * defaultSeed, the seed setEncryptVal encrypts with.
     */
    public static final
    String getDecryptVal(
            String k,
            Hashtable<String, Object> info
    )
    {
        Object obj = info.get(k);

        if (obj != null)
        {
            String v = obj.toString();

            try
            {
                return StringCipher.INSTANCE.decrypt(defaultSeed, v);
            }
            catch (Exception e)
            {
                // The error is printed, and control falls through to the empty-string result.
                e.printStackTrace();
            }
        }
        return "";
    }

    public static final
    void setEncryptVal(
            String k, String v,
            Hashtable<String, Object> info
    )
    {
        // Starts empty, so if encryption throws, an entry is still stored, and any earlier value
        // for k is replaced with the empty string.
        String s = "";

        try
        {
            s = StringCipher.INSTANCE.encrypt(defaultSeed, v);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Hashtable rejects null keys and values, so a null k, or a null returned by encrypt,
        // throws NullPointerException here.
        info.put(k, s);
    }
}
