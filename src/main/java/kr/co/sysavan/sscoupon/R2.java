package kr.co.sysavan.sscoupon;

import kr.co.sysavan.ssgamelib.R;

/**
 * The coupon screens' resources under the names their code uses.
 */
public final class R2 {
    public static final class Layout {
        public static final int couponLayout = R.layout.sscoupon_dialog;
        public static final int testLayout = R.layout.activity_test_sscoupon;
    }

    public static final class Ids {
        public static final int couponWebView = R.id.coupon_webview;
        public static final int etUrl = R.id.et_url;
        public static final int etAppId = R.id.et_app_id;
        public static final int etDeviceId = R.id.et_device_id;
        public static final int etPartner = R.id.et_partner;
        public static final int etCouponCode = R.id.et_coupon_code;
        public static final int spinView = R.id.spin_auto;
        public static final int cbOverviewmode = R.id.cb_overviewmode;
        public static final int cbOverwriteuseragent = R.id.cb_overwriteuseragent;
        public static final int button = R.id.btn_start;
    }
}
