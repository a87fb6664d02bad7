/*
 * Static helpers a game layer calls for app and device facts, time strings, network state, opening
 * links, composing a support email and closing the app. Nearly everything runs through the two
 * static fields app and act, so setApplication and setActivity must be called first. Until then
 * the methods that need app return fixed fallbacks ("0.0", "" or a fixed name), and the ones that
 * need act do nothing. Every time string uses the pattern yyyyMMddHHmmss in the default time zone,
 * so output from one helper can be passed to another.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.co.sysavan.sspatcher.AppPatcher;
import kr.co.sysavan.sspatcher.DeviceIdProvider;
import kr.co.sysavan.sspatcher.WebLog;
import kr.co.sysavan.util.AppContext;

public final class SSGameUtils {
    public static final SSGameUtils INSTANCE = new SSGameUtils();
    /**
     * Shared by the static methods and by the instance accessors at the end; only setApplication
     * also pushes the value into AppContext.
     */
    private static Application app;
    private static Activity act;

    private SSGameUtils() {}

    public enum SSGameNetworkState {
        SSGameNetworkStateNone,
        SSGameNetworkStateAirplane,
        SSGameNetworkStateWifi,
        SSGameNetworkState3G
    }

    /**
     * Any failure, such as the package not being found, falls through to the "0.0" fallback.
     */
    public static final String getAppVersion() {
        try {
            Application app = SSGameUtils.app;
            if (app != null) {
                return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            }
        } catch (Exception e) {
        }
        return "0.0";
    }

    public static final String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static final String getDevice() {
        return Build.DEVICE;
    }

    /**
     * A new formatter is built per call; SimpleDateFormat is not thread-safe, so it must not be
     * cached in a static field without locking. Only ParseException is caught, so a null argument
     * throws.
     */
    public static final int getElapsedTimeInSec(String prev, String curr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            long timePrev = sdf.parse(prev).getTime();
            long timeCurr = sdf.parse(curr).getTime();
            // Truncates toward zero, and curr earlier than prev gives a negative value; for
            // example, two stamps one minute thirty seconds apart give 90 forward and -90
            // reversed.
            return (int) ((timeCurr - timePrev) / 1000);
        } catch (ParseException e) {
            return 0;
        }
    }

    public static final boolean getIsTVMode() {
        return AppContext.isTVDevice();
    }

    public static final String getLocalTimeWithDelta(int delta) {
        // The 1000L forces long arithmetic, so a large delta in seconds cannot overflow int; a
        // negative delta gives a past time.
        long currentTime = System.currentTimeMillis() + delta * 1000L;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date(currentTime));
    }

    /**
     * The branch order decides the result. Airplane counts only when no network is available;
     * airplane mode with a live connection falls through to the Wifi branch and returns 2.
     */
    public static final int getNetworkState() {
        AppPatcher.NetworkMode mode = AppPatcher.Companion.getInstance().getNetworkMode();
        SSGameNetworkState state;
        if (mode == AppPatcher.NetworkMode.Airplane && !AppPatcher.Companion.getInstance().isNetworkAvailable()) {
            state = SSGameNetworkState.SSGameNetworkStateAirplane;
        } else if (mode == AppPatcher.NetworkMode.ThreeG) {
            state = SSGameNetworkState.SSGameNetworkState3G;
        } else if (mode == AppPatcher.NetworkMode.Wifi || AppPatcher.Companion.getInstance().isNetworkAvailable()) {
            // any other available connection is reported as Wi-Fi
            state = SSGameNetworkState.SSGameNetworkStateWifi;
        } else {
            state = SSGameNetworkState.SSGameNetworkStateNone;
        }
        // Callers receive the ordinal (None 0, Airplane 1, Wifi 2, 3G 3), so reordering the enum
        // constants changes the numbers they see.
        return state.ordinal();
    }

    public static final String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Parses origin, shifts it by delta seconds and reformats; delta 3600 moves it one hour ahead,
     * and an unparsable origin returns an empty string.
     */
    public static final String getTimeWithDelta(String origin, int delta) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            long originTime = sdf.parse(origin).getTime();
            long nextTime = originTime + delta * 1000L;
            return sdf.format(new Date(nextTime));
        } catch (ParseException e) {
            return "";
        }
    }

    public static final int getTimeZoneOffsetInSec() {
        TimeZone tz = TimeZone.getDefault();
        // The raw offset leaves out daylight saving, so a zone nine hours ahead of UTC gives 32400
        // all year.
        return tz.getRawOffset() / 1000;
    }

    public static final String getUniqueDeviceId() {
        Application app = SSGameUtils.app;
        if (app != null) {
            return DeviceIdProvider.INSTANCE.getDeviceId(app.getApplicationContext());
        }
        return "";
    }

    public static final void openWebPage(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        Activity act = SSGameUtils.act;
        if (act != null) {
            act.startActivity(intent);
        }
    }

    /**
     * Empty to or subject fall back to a fixed support address and the app label. Null arguments
     * throw before the try block, since length() is called on them first.
     */
    public static final boolean sendCSEmail(String to, String subject, String body, boolean appendDeviceInfo) {
        String tos = to.length() == 0 ? "cs@vendor.example" : to;
        String titles = subject.length() == 0 ? appNameForEmail() : subject;
        String content;
        if (appendDeviceInfo) {
            if (body.length() == 0) {
                // With an empty body the device block still starts after a newline and a dashed
                // separator line.
                content = String.format("\n--------\n%s", deviceInfoForEmail());
            } else {
                content = String.format("%s\n\n--------\n%s", body, deviceInfoForEmail());
            }
        } else {
            content = body;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{tos});
            intent.putExtra(Intent.EXTRA_SUBJECT, titles);
            intent.putExtra(Intent.EXTRA_TEXT, content);
            Activity act = SSGameUtils.act;
            if (act != null) {
                act.startActivity(intent);
            }
            // Returns true even when act is null and no mail screen opened; false only if building
            // or starting the intent throws, such as when no app handles it.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final String appNameForEmail() {
        try {
            Application app = SSGameUtils.app;
            if (app != null) {
                // A labelRes of zero, meaning the label is not a string resource, makes getString
                // throw, and the catch falls back to the fixed name.
                return app.getString(app.getApplicationInfo().labelRes);
            }
        } catch (Exception e) {
        }
        return "Example Studio C/S";
    }

    public static final String deviceInfoForEmail() {
        AppPatcher.NetworkMode networkMode = AppPatcher.Companion.getInstance().getNetworkMode();
        String network;
        // Unlike getNetworkState, airplane mode maps to "NoNetwork" whatever the connection state,
        // and any mode not listed gives an empty string.
        if (networkMode == AppPatcher.NetworkMode.Airplane || networkMode == AppPatcher.NetworkMode.None) {
            network = "NoNetwork";
        } else if (networkMode == AppPatcher.NetworkMode.ThreeG) {
            network = "3G/LTE";
        } else if (networkMode == AppPatcher.NetworkMode.Wifi) {
            network = "WiFi";
        } else {
            network = "";
        }
        WebLog.DeviceInfo device = WebLog.getInstance().getDeviceInfo();
        long freeSpace = SSGameContentProxy.getFreeSpace();
        // Locale.US keeps the storage number free of locale-specific digits and grouping; the
        // store label is a fixed string.
        return String.format(Locale.US,
                "AppName: %s\n" +
                "Version: %s\n" +
                "Store: %s\n" +
                "Device: %s\n" +
                "OS: %s\n" +
                "OS Version: %s\n" +
                "Country: %s\n" +
                "NetworkState: %s\n" +
                "AvailableStorage: %d",
                appNameForEmail(),
                device.getAppVersion(),
                "googlemarket",
                device.getDevice(),
                device.getOs(),
                device.getOsVersion(),
                device.getCountry(),
                network,
                freeSpace);
    }

    public static final void setActivity(Activity activity) {
        act = activity;
    }

    public static final void setApplication(Application application) {
        app = application;
        AppContext.setApp(application);
    }

    /**
     * The process is killed even when no activity was set; moving the task back and finishing
     * first lets the activity close before the process dies.
     */
    public static final void terminateApp() {
        Activity act = SSGameUtils.act;
        if (act != null) {
            act.moveTaskToBack(true);
            act.finish();
        }
        Process.killProcess(Process.myPid());
    }

    public static final double timeFrom1970() {
        // Fractional seconds, which convertTimeFrom1970Time accepts; it truncates to whole
        // milliseconds before formatting.
        return System.currentTimeMillis() / 1000.0;
    }

    public static final String convertTimeFrom1970Time(double currentTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date((long) (currentTime * 1000)));
    }

    public final Activity getAct() {
        return act;
    }

    public final Application getApp() {
        return app;
    }

    public final void setAct(Activity act) {
        SSGameUtils.act = act;
    }

    /**
     * Unlike setApplication, this leaves AppContext unchanged, so isTVDevice and PrefsStore still
     * see the old application.
     */
    public final void setApp(Application app) {
        SSGameUtils.app = app;
    }
}
