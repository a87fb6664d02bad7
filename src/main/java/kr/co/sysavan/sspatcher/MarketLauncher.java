/*
 * Picks a store from a market code string, builds UTM referrer text, and opens that store's page
 * for an app id through an Intent. launch sends each MarketType to its open method. Each store
 * method logs any exception from startActivity and returns false. launch then tries a browser page
 * for Google Play or Amazon if the caller allowed a web fallback. launchWithDefaults wraps launch
 * and may drop the referrer first.
 */
package kr.co.sysavan.sspatcher;

import kotlin.NoWhenBranchMatchedException;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Locale;

public final class MarketLauncher {

    /**
     * Each code is the token that parseMarketType looks for in an id string and that getMarketCode
     * returns; declaration order decides which constant wins when several codes match.
     */
    public enum MarketType {
        GOOGLEPLAY("googlemarket"),
        SAMSUNG("ssapps"),
        AMAZON("amazon"),
        XIAOMI("xiaomi"),
        BAIDU("baidusoft"),
        QIHOO360("qihoo360"),
        UNKNOWN("unkown");

        private final String code;

        private MarketType(String code) {
            this.code = code;
        }

        public String getCode() {
            return this.code;
        }
    }

    /**
     * Empty fields count as absent in buildUtmQuery; a field set to null makes its length check
     * there throw NullPointerException.
     */
    public static final class ReferrerInfo {
        public static final ReferrerInfoCompanion companion = new ReferrerInfoCompanion();
        private String source = "";
        private String medium = "";
        private String campaign = "";

        public final String getSource() {
            return this.source;
        }

        public final void setSource(String source) {
            this.source = source;
        }

        public final String getMedium() {
            return this.medium;
        }

        public final void setMedium(String medium) {
            this.medium = medium;
        }

        public final String getCampaign() {
            return this.campaign;
        }

        public final void setCampaign(String campaign) {
            this.campaign = campaign;
        }

        public static final class ReferrerInfoCompanion {
            private ReferrerInfoCompanion() {
            }

            // Derives a short app tag from the package name, without its common prefix and store suffix.
            public final String buildAppTag(Context c) {
                String pkgName = c.getPackageName();
                // The prefix strip and the suffix strip apply independently, so a name that has
                // only one of the two still loses that one.
                if(pkgName.startsWith("kr.co.sysavan.")) {
                    pkgName = pkgName.substring("kr.co.sysavan.".length());
                }

                if(pkgName.endsWith("_android_googlemarket")) {
                    pkgName = pkgName.substring(0, pkgName.length() - "_android_googlemarket".length());
                }

                // Example: kr.co.sysavan.foo_android_googlemarket gives app_foo, and
                // com.example.bar gives app_com.example.bar.
                return "app_" + pkgName;
            }

            /**
             * Returns an empty string for a null info. Otherwise utm_source is always present,
             * medium and campaign are added only when non-empty, and each value is passed through
             * Uri.encode.
             */
            public final String buildUtmQuery(Context c, ReferrerInfo info) {
                String query = "";
                if (info != null) {
                    String source;
                    if(info.getSource().length() > 0) {
                        source = info.getSource();
                    } else {
                        // Example: source "", medium "push", campaign "" for kr.co.sysavan.foo
                        // gives utm_source=app_foo&utm_medium=push.
                        source = ReferrerInfo.companion.buildAppTag(c);
                    }

                    query = "utm_source=" + Uri.encode(source);
                    if(info.getMedium().length() > 0) {
                        query = query + "&utm_medium=" + Uri.encode(info.getMedium());
                    }

                    if(info.getCampaign().length() > 0) {
                        query = query + "&utm_campaign=" + Uri.encode(info.getCampaign());
                    }
                }

                return query;
            }
        }
    }

    public static final MarketLauncher instance = new MarketLauncher();

    private MarketLauncher() {
    }

    /**
     * A null market yields "unknown" instead of throwing.
     */
    public static final String getMarketCode(MarketLauncher.MarketType market) {
        if(market != null) {
            String code = market.getCode();
            if(code != null) {
                return code;
            }
        }

        return "unknown";
    }

    /**
     * Lowercasing with Locale.US keeps the match stable under locales with their own case rules.
     * The first pass accepts a code only when an underscore comes before it, so
     * Foo_Android_GoogleMarket becomes foo_android_googlemarket, matches _googlemarket and returns
     * GOOGLEPLAY. Only when no code follows an underscore does the second pass take a bare code
     * anywhere, so xiaomistore returns XIAOMI. No match returns null, and a null cmsId throws
     * NullPointerException.
     */
    public static final MarketLauncher.MarketType parseMarketType(String cmsId) {
        cmsId = cmsId.toLowerCase(Locale.US);
        MarketType[] markets = MarketType.values();
        int count = markets.length;

        int index;
        MarketType market;
        for(index = 0; index < count; ++index) {
            market = markets[index];
            if(cmsId.contains("_" + getMarketCode(market))) {
                return market;
            }
        }

        markets = MarketType.values();
        count = markets.length;

        for(index = 0; index < count; ++index) {
            market = markets[index];
            if(cmsId.contains(getMarketCode(market))) {
                return market;
            }
        }

        return null;
    }

    private final boolean openGooglePlay(Context context, String appId, boolean flag, MarketLauncher.ReferrerInfo referrer) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as
            // the application context, where Android can otherwise throw.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The UTM query is encoded again as the referrer value so that its = and & stay inside
            // it: utm_source=app_foo&utm_medium=push becomes
            // referrer=utm_source%3Dapp_foo%26utm_medium%3Dpush. With a null referrer the value is
            // empty.
            intent.setData(Uri.parse("market://details?id=" + appId + "&referrer=" + Uri.encode(ReferrerInfo.companion.buildUtmQuery(context, referrer))));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private final boolean openSamsungStore(Context context, String appId, boolean flag) {
        try {
            Intent intent = new Intent();
            // The app id becomes the path of the samsungapps URI without encoding.
            intent.setData(Uri.parse("samsungapps://ProductDetail/" + appId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private final boolean openAmazonStore(Context context, String appId, boolean flag) {
        try {
            Intent intent = new Intent();
            // An id containing a dot is sent as a package name (p=) and any other id as an ASIN:
            // com.foo.bar gives p=com.foo.bar, and B00EXAMPLE gives asin=B00EXAMPLE.
            if(appId.contains(".")) {
                intent.setData(Uri.parse("amzn://apps/android?p=" + appId));
            } else {
                intent.setData(Uri.parse("amzn://apps/android?asin=" + appId));
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private final boolean openXiaomiStore(Context context, String appId, boolean flag) {
        try {
            Intent intent = new Intent();
            // Naming the component sends the market URI only to this store app, so if that package
            // or activity is missing, startActivity throws and the method returns false; the Baidu
            // and Qihoo 360 methods below work the same way.
            intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
            intent.setData(Uri.parse("market://details?id=" + appId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private final boolean openBaiduStore(Context context, String appId, boolean flag) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
            intent.setData(Uri.parse("market://details?id=" + appId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    private final boolean openQihoo360Store(Context context, String appId, boolean flag) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
            intent.setData(Uri.parse("market://details?id=" + appId));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e("ssmarket", "", e);
            return false;
        }
    }

    /**
     * Only GOOGLEPLAY and AMAZON have web pages; every other market leaves url empty and returns
     * false without starting anything.
     */
    private final boolean openWebFallback(Context context, MarketLauncher.MarketType market, String appId) {
       String url;
       switch(market) {
        case GOOGLEPLAY:
            url = "https://market.android.com/details?id=" + appId;
            break;
        case AMAZON:
            // Uses the same dot rule as openAmazonStore to choose between p= and asin=.
            if(appId.contains(".")) {
                url = "https://www.amazon.com/gp/mas/dl/android?p=" + appId;
            } else {
                url = "https://www.amazon.com/gp/mas/dl/android?asin=" + appId;
            }
            break;
        default:
            url = "";
        }

        if(url.length() == 0) {
            return false;
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                Logger.error("ssmarket", "", e);
                return false;
            }
        }
    }

    // Calls launch with no referrer when bit 0x20 of the mask is set.
    public static boolean launchWithDefaults(MarketLauncher launcher, Context c, MarketLauncher.MarketType market, String appId, boolean flag, boolean webFallback, MarketLauncher.ReferrerInfo referrer, int defaultsMask, Object marker) {
        // Only that bit is tested and marker is not read, so a mask of 0x21 drops the referrer
        // while 0x01 keeps it.
        if((defaultsMask & 32) != 0) {
            referrer = null;
        }

        return launcher.launch(c, market, appId, flag, webFallback, referrer);
    }

    /**
     * A null market throws NullPointerException at the switch, before any store is tried. UNKNOWN
     * goes straight to false, and its fallback also returns false.
     */
    public final boolean launch(Context c, MarketLauncher.MarketType market, String appId, boolean flag, boolean webFallback, MarketLauncher.ReferrerInfo referrer) {
        boolean launched;
       switch (market) {
       case GOOGLEPLAY:
           launched = this.openGooglePlay(c, appId, flag, referrer);
           break;
       case SAMSUNG:
           launched = this.openSamsungStore(c, appId, flag);
           break;
       case XIAOMI:
           launched = this.openXiaomiStore(c, appId, flag);
           break;
       case AMAZON:
           launched = this.openAmazonStore(c, appId, flag);
           break;
       case BAIDU:
           launched = this.openBaiduStore(c, appId, flag);
           break;
       case QIHOO360:
           launched = this.openQihoo360Store(c, appId, flag);
           break;
       case UNKNOWN:
           launched = false;
           break;
       default:
           throw new NoWhenBranchMatchedException();
       }

        // The web page is tried only after the store app failed and only if the caller asked for
        // it, so the result is true when either start succeeded.
        if(!launched && webFallback) {
            launched = this.openWebFallback(c, market, appId);
        }

        return launched;
    }
}
