package gameexample;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import com.android.billingclient.api.PlayStore;

import gameengine.EngineCallbacks;
import gameengine.EngineQueue;
import gameservice.GameService;
import kr.co.sysavan.SSGameContentProxy;
import kr.co.sysavan.SSGameLocalPush;
import kr.co.sysavan.SSGameCoupon;
import kr.co.sysavan.SSGameIServiceAPI;
import kr.co.sysavan.SSGameIAP;
import kr.co.sysavan.SSGameMsgBox;
import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.SSGameUtils;
import kr.co.sysavan.SSGameWebLog;
import kr.co.sysavan.sscoupon.CouponDialog;
import kr.co.sysavan.sscoupon.CouponManager;
import kr.co.sysavan.ssgamelib.unity.SSUnityGamePatcher;
import kr.co.sysavan.sspatcher.AppPatcher;
import kr.co.sysavan.sspatcher.PatcherSettings;
import kr.co.sysavan.sspatcher.WebLog;
import kr.co.sysavan.sspush.LocalPushInfo;
import kr.co.sysavan.sspush.SSLocalPush;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host example: does what a game engine does with this library and no more. Under Robolectric
 * it builds the game's activity, hands the facades the activity, the application and the engine's
 * queue (stubs/engine), makes one call on each facade and prints every engine callback as it
 * arrives. The patch folder example/patch is served on this machine by a MockWebServer, with
 * ${base} in version.json replaced by the server's address; its web log goes there too. The game
 * service is its stand-in (stubs/gameservice), started on this machine.
 * Start it with: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final File PATCH_FOLDER = new File("example/patch");

    @Test
    public void run() throws Throwable {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                File file = new File(PATCH_FOLDER, request.getRequestUrl().encodedPath());
                try {
                    String base = server.url("").toString().replaceAll("/$", "");
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    if (file.getName().equals("version.json")) {
                        bytes = new String(bytes, StandardCharsets.UTF_8).replace("${base}", base).getBytes(StandardCharsets.UTF_8);
                    }
                    return new MockResponse().setBody(new Buffer().write(bytes));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(request.getPath().equals("/weblog") ? 200 : 404);
                }
            }
        });
        server.start();
        EngineCallbacks.setListener(call -> System.out.println("engine <- " + call));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Application app = activity.getApplication();
        EngineQueue queue = new EngineQueue();

        // SSGamePatcher, through the Unity bridge a Unity game uses: the game picks every file of
        // the new list config.
        SSGamePatcher.setActivity(activity);
        SSUnityGamePatcher unity = SSUnityGamePatcher.Companion.sharedInstance();
        boolean[] patched = new boolean[1];
        unity.setUnityCBHandler((listener, func, param) -> {
            System.out.println("engine <- callFunc(" + listener + ", " + func + ", " + param + ")");
            try {
                if (func.equals("onSSPatcherCheckToBeUpdatedFileUnity")) {
                    JSONArray files = new JSONArray(new JSONObject(param).getString("newConfig"));
                    JSONArray picked = new JSONArray();
                    for (int i = 0; i < files.length(); i++) {
                        JSONObject file = files.getJSONObject(i);
                        picked.put(new JSONObject().put("url", server.url(file.getString("path")).toString())
                                .put("hash", file.getString("hash")));
                    }
                    unity.resumeCheckToBeUpdatedFile(picked.toString());
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            patched[0] |= func.equals("onSSPatcherPatchComplete");
        });
        unity.setUnityListener("GamePatcher");
        unity.initHandler();
        unity.initPatcher("{\"cmsId\":\"example_android_googlemarket\",\"appId\":\"example\"}");
        AppPatcher.Companion.getInstance().setListDataUrl(server.url("/version.json").toString());
        WebLog.getInstance().setServerUrl(server.url("/weblog").toString());
        idleUntil(() -> patched[0]);
        String hello = server.url("/files/hello.txt").toString();
        System.out.println("SSGamePatcher.getTextDataFromUrl -> " + SSGamePatcher.getTextDataFromUrl(hello).trim());

        SSGameUtils.setApplication(app);
        SSGameUtils.setActivity(activity);
        System.out.println("SSGameUtils.getUniqueDeviceId -> " + SSGameUtils.getUniqueDeviceId());

        SSGameWebLog.addLogArgs("stage", "1");
        SSGameWebLog.sendLog("example_started");
        System.out.println("SSGameWebLog.sendLog(example_started) queued");

        SSGameContentProxy.setApplication(app);
        SSGameContentProxy.setQueueMessage(queue);
        SSGameContentProxy.download(hello, SSGamePatcher.calcMD5(SSGamePatcher.getPatchFilePath(hello)), true);
        idleUntil(() -> !EngineCallbacks.calls("onSSGameContentProxyDownloadState").isEmpty()
                && (int) last("onSSGameContentProxyDownloadState").args.get(3) >= SSGameContentProxy.DownloadState.DownloadStateFinished.ordinal());

        // A message box, answered by pressing its first button as the player would.
        SSGameMsgBox.setActivity(activity);
        SSGameMsgBox.setQueueMessage(queue);
        SSGameMsgBox.reset();
        SSGameMsgBox.addBtn("OK");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        SSGameMsgBox.showMsgBox("Example", "Patched and downloaded.", 1, 0);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !EngineCallbacks.calls("onSSGameMsgBoxResult").isEmpty());

        // A local push for an hour from now, in the engine's yyyyMMddHHmmss.
        SSGameLocalPush.setApplication(app);
        String inAnHour = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + 3600000L));
        SSGameLocalPush.addLocalPush("example_comeback", inAnHour, "Come back and play!", 0, "");
        idleUntil(() -> !SSLocalPush.getAll(app).isEmpty());
        for (LocalPushInfo push : SSLocalPush.getAll(app)) {
            System.out.println("SSGameLocalPush.addLocalPush -> pending at " + push.getCalendar().getTime() + ": " + push.getMsg());
        }

        // The player registers to a realm at the game service, played by its stand-in.
        GameService service = GameService.start(0);
        PatcherSettings.INSTANCE.getSettings().setServiceUrl(service.url());
        SSGameIServiceAPI.setActivity(activity);
        SSGameIServiceAPI.setQueueMessage(queue);
        SSGameIServiceAPI.playerRegisterToRealm("example_realm");
        idleUntil(() -> !EngineCallbacks.calls("onPlayerRegisterToRealm").isEmpty());
        service.shutdown();

        // The game initializes CouponManager before any SSGameCoupon call; then the coupon page
        // opens, and the page's result would come back through onSSGameCouponRegister.
        CouponManager.initialize(app, "example", "example");
        SSGameCoupon.INSTANCE.setActivity(activity);
        SSGameCoupon.INSTANCE.setQueueMessage(queue);
        SSGameCoupon.INSTANCE.showRegisterPage("", "stage", "1");
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof CouponDialog);
        CouponDialog coupon = (CouponDialog) ShadowDialog.getLatestDialog();
        System.out.println("SSGameCoupon.showRegisterPage -> " + shadowOf(coupon.couponWebView).getLastLoadedUrl());

        // In-app purchases: the store (the billing stand-in) sells one product; the game, which
        // holds its store key, asks for the product's price.
        PlayStore.addProduct("gems", "Gems", "$0.99", 990000, "USD");
        String storeKey = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        SSGameIAP.setActivity(activity);
        SSGameIAP.setApplication(app);
        SSGameIAP.setQueueMessage(queue);
        SSGameIAP.initIAP(storeKey);
        SSGameIAP.requestProducts("[\"gems\"]");
        idleUntil(() -> !EngineCallbacks.calls("SSGameIAP_ProductInfoResult").isEmpty());

        EngineCallbacks.setListener(null);
        server.shutdown();
    }

    private static EngineCallbacks.Call last(String name) {
        java.util.List<EngineCallbacks.Call> calls = EngineCallbacks.calls(name);
        return calls.get(calls.size() - 1);
    }

    /** Runs the main looper, which plays the UI and the engine's GL thread, until cond holds. */
    private static void idleUntil(BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("the engine waited too long");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
