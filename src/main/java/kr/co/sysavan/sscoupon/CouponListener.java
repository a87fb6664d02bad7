package kr.co.sysavan.sscoupon;

public interface CouponListener {
    /**
     * 쿠폰 등록 성공 시 호출됨.
     */
    boolean onRegisterResultSuccess(SSCouponWebView webView, CouponManager.Coupon coupon, String resultMessage);

    /**
     * 쿠폰 등록 실패 시 호출됨.
     */
    boolean onRegisterResultFailed(SSCouponWebView webView, String code, String resultMessage);

    /**
     * Called from CouponDialog when the dialog is dismissed.
     */
    void onClose();
}
