/*
 * Tests SSGameIServiceAPI against a GameService started for each test instance, with the settings'
 * service URL pointed at it in start. Each API call returns at once and answers the engine later.
 * heard waits with idleUntil for exactly one engine callback, checks its name, clears the list and
 * returns its arguments, so tests issue one call at a time unless they wait for a count. start
 * logs out and clears local meta so no player or cached value carries over between tests, and stop
 * shuts the service down.
 */
package kr.co.sysavan

import android.app.Activity
import gameengine.EngineCallbacks
import gameengine.EngineQueue
import gameservice.GameService
import kr.co.sysavan.sspatcher.PatcherSettings
import kr.co.sysavan.sspatcher.PatcherTestSupport.freshApplication
import kr.co.sysavan.sspatcher.PatcherTestSupport.idleUntil
import kr.co.sysavan.sspatcher.StringCipher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Hashtable

@RunWith(RobolectricTestRunner::class)
class SSGameIServiceAPITest {
    /**
     * Port 0 lets the system pick a free port.
     */
    private val service = GameService.start(0)
    private val api = SSGameIServiceAPI.INSTANCE

    @Before
    fun start() {
        freshApplication()
        SSGameIServiceAPI.setActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        SSGameIServiceAPI.setQueueMessage(EngineQueue())
        SSGameIServiceAPI.playerLogout()
        // Clears cached meta so playerGetLocalMetaByKey starts empty.
        api.clearLocalMeta()
        PatcherSettings.settings.serviceUrl = service.url()
        EngineCallbacks.clear()
    }

    @After
    fun stop() = service.shutdown()

    /** Waits for the engine's next callback, which must be name, and returns its arguments. */
    private fun heard(name: String): List<Any?> {
        idleUntil(name) { EngineCallbacks.calls().isNotEmpty() }
        // single() fails the test if a second callback arrived alongside the awaited one.
        val call = EngineCallbacks.calls().single()
        EngineCallbacks.clear()
        assertEquals(name, call.name)
        return call.args
    }

    private fun registerToRealm(): List<Any?> {
        SSGameIServiceAPI.playerRegisterToRealm("r1")
        return heard("onPlayerRegisterToRealm")
    }

    @Test
    fun playerMetaIsSetReadClearedAndTheExtensionResultCachedUnderGetKey() {
        // the set is called right after the registration, without waiting for its answer
        SSGameIServiceAPI.playerRegisterToRealm("r1")
        SSGameIServiceAPI.playerSetMetaByKey("gold", "10")
        // Both calls answer, so this waits for a count of two instead of using heard, which
        // requires exactly one.
        idleUntil("both answers") { EngineCallbacks.calls().size == 2 }
        assertEquals(listOf(true), EngineCallbacks.calls("onPlayerSetMetaByKey").single().args)
        EngineCallbacks.clear()
        SSGameIServiceAPI.playerGetMetaByKey("gold")
        // The get answers with success and the key's value as a JSON object, and the same JSON is
        // then kept locally under that key.
        assertEquals(listOf(true, """{"gold":"10"}"""), heard("onPlayerGetMetaByKey"))
        assertEquals("""{"gold":"10"}""", SSGameIServiceAPI.playerGetLocalMetaByKey("gold"))

        SSGameIServiceAPI.playerSetMetaExtensionByKey("gems", "3", "t1", "gold", "add")
        // Adding 3 to gems with gold as the get key answers with gold's value, {"gold":"10"}, plus
        // the tag t1.
        assertEquals(listOf(true, """{"gold":"10"}""", "t1"), heard("onPlayerSetMetaExtensionByKey"))
        SSGameIServiceAPI.playerSetMetaExtensionByKey("gems", "4", "t2", "gems", "add")
        // Adding 4 more gives 3 + 4 = 7, and that result, read under gems, is cached.
        assertEquals(listOf(true, """{"gems":"7"}""", "t2"), heard("onPlayerSetMetaExtensionByKey"))
        assertEquals("""{"gems":"7"}""", SSGameIServiceAPI.playerGetLocalMetaByKey("gems"))

        SSGameIServiceAPI.playerClearMetaByKey("gems", "t3")
        assertEquals(listOf(true, "t3"), heard("onPlayerClearMetaByKey"))
        SSGameIServiceAPI.playerGetMetaByKey("gems")
        // After the clear, the key reads as an empty object.
        assertEquals(listOf(true, "{}"), heard("onPlayerGetMetaByKey"))
    }

    @Test
    fun aPlayerRegistersLinksKakaoAndFacebookIsFoundByThemAndLogsOut() {
        // Success and a new registration, yet a realm registration alone does not log the player
        // in.
        assertEquals(listOf(true, true), registerToRealm())
        assertFalse(SSGameIServiceAPI.isLoggedIn())
        SSGameIServiceAPI.playerRegisterToKakao("r1", "k1", "token", "client", "2.0")
        assertEquals(listOf(true, true), heard("onPlayerRegisterToKakao"))
        // The Kakao link logs in and takes the player's name from the service.
        assertTrue(SSGameIServiceAPI.isLoggedIn())
        assertEquals("Player 1", SSGameIServiceAPI.getPlayerName())
        SSGameIServiceAPI.playerRegisterToFacebook("r1", "f1", "token", "client")
        assertEquals(listOf(true, true), heard("onPlayerRegisterToFacebook"))
        SSGameIServiceAPI.playerSetMetaByKey("level", "3")
        heard("onPlayerSetMetaByKey")

        // Either linked id finds p1 with its name and the requested level meta.
        val found = """{"appId":"p1","playerName":"Player 1","meta":{"level":"3"}}"""
        SSGameIServiceAPI.playerGetMetaByKakaoId("k1", "client", "level", "t1")
        assertEquals(listOf(true, found, "t1"), heard("onPlayerGetMetaByKakaoId"))
        SSGameIServiceAPI.playerGetMetaByFacebookId("f1", "client", "level", "t2")
        assertEquals(listOf(true, found, "t2"), heard("onPlayerGetMetaByFacebookId"))

        SSGameIServiceAPI.playerLogout()
        assertFalse(SSGameIServiceAPI.isLoggedIn())
        assertEquals("", SSGameIServiceAPI.getPlayerName())
        // The Kakao id logs into the player it is linked to: no new registration.
        SSGameIServiceAPI.playerRegisterToKakao("r1", "k1", "token", "client", "2.0")
        // false in second place: the id logged into its linked player and made no new one.
        assertEquals(listOf(true, false), heard("onPlayerRegisterToKakao"))
        assertEquals("Player 1", SSGameIServiceAPI.getPlayerName())
    }

    @Test
    fun theEventsAreListedAndAppliedOnceAndAnUnknownOneFails() {
        service.addEvent(1, "Spring")
        service.addEvent(2, "Summer")
        registerToRealm()
        SSGameIServiceAPI.eventList(true)
        assertEquals(listOf(true, """{"events":[{"id":1,"title":"Spring"},{"id":2,"title":"Summer"}]}"""), heard("onEventList"))
        SSGameIServiceAPI.eventApply(2)
        // Arguments are success, event id and a count: 0 on the first apply, 1 on the repeat, and
        // -1 with failure for an unknown id.
        assertEquals(listOf(true, 2, 0), heard("onEventApply"))
        SSGameIServiceAPI.eventApply(2)
        assertEquals(listOf(true, 2, 1), heard("onEventApply"))
        SSGameIServiceAPI.eventApply(9)
        assertEquals(listOf(false, 9, -1), heard("onEventApply"))
    }

    @Test
    fun aCounterSetThenReadReportsItsValue() {
        registerToRealm()
        SSGameIServiceAPI.counter("daily", true)
        // true sets the counter and false reads it; both report 1.
        assertEquals(listOf(true, "daily", 1), heard("onCounter"))
        SSGameIServiceAPI.counter("daily", false)
        assertEquals(listOf(true, "daily", 1), heard("onCounter"))
    }

    @Test
    fun aKakaoPaymentIsReportedToTheService() {
        SSGameIServiceAPI.sendPaymentToKakao("k1", "client", "google", "android", "1100", "KRW", "KR")
        assertEquals(listOf(true), heard("onSendPaymentToKakao"))
        // The service kept the report, and its userId, price and currency match what was sent.
        val report = service.payments().single()
        assertEquals(listOf("k1", "1100", "KRW"), listOf("userId", "price", "currency").map { report.getString(it) })
    }

    @Test
    fun withTheServiceUnreachableEveryCallbackReportsFalseAndNothingIsCached() {
        // Every call below then fails to reach the service.
        service.shutdown()
        SSGameIServiceAPI.playerGetMetaByKey("gold")
        SSGameIServiceAPI.playerSetMetaByKey("gold", "1")
        SSGameIServiceAPI.playerClearMetaByKey("gold", "t")
        SSGameIServiceAPI.playerSetMetaExtensionByKey("gold", "1", "t", "gems", "add")
        SSGameIServiceAPI.playerRegisterToRealm("r1")
        SSGameIServiceAPI.playerRegisterToKakao("r1", "k1", "token", "client", "2.0")
        SSGameIServiceAPI.playerRegisterToFacebook("r1", "f1", "token", "client")
        SSGameIServiceAPI.playerGetMetaByKakaoId("k1", "client", "gold", "t")
        SSGameIServiceAPI.playerGetMetaByFacebookId("f1", "client", "gold", "t")
        SSGameIServiceAPI.eventList(true)
        SSGameIServiceAPI.eventApply(1)
        SSGameIServiceAPI.counter("daily", true)
        SSGameIServiceAPI.counter("daily", false)
        SSGameIServiceAPI.sendPaymentToKakao("k1", "client", "google", "android", "1100", "KRW", "KR")

        // Fourteen calls above, one callback each.
        idleUntil("14 callbacks") { EngineCallbacks.calls().size == 14 }
        assertEquals(listOf(false), EngineCallbacks.calls().map { it.args[0] }.distinct())
        // A failed get still reports an empty object rather than nothing.
        assertEquals("{}", EngineCallbacks.calls("onPlayerGetMetaByKey").single().args[1])
        // Neither the failed get nor the failed extension cached anything: both keys read as empty
        // strings.
        assertEquals(listOf("", ""), listOf("gold", "gems").map { SSGameIServiceAPI.playerGetLocalMetaByKey(it) })
        assertFalse(SSGameIServiceAPI.isLoggedIn())
    }

    @Test
    fun aCachedValueThatCannotBeDecryptedReadsAsEmpty() {
        val cache = Hashtable<String, Any>()
        SSGameIServiceAPI.setEncryptVal("good", "{}", cache)
        // Cipher text made with a different seed, so it should not read back through
        // getDecryptVal.
        cache["other key"] = StringCipher().encrypt("another seed", "{}")
        cache["broken"] = "not cipher text"
        // Only the value written by setEncryptVal reads back; the other-seed value and the plain
        // text both read as empty instead of failing.
        assertEquals(listOf("{}", "", ""), listOf("good", "other key", "broken").map { SSGameIServiceAPI.getDecryptVal(it, cache) })
    }
}
