/*
 * Reports a successful coupon registration to native code with the registered coupon's item id.
 */
package kr.co.sysavan;

final class RegisterSuccessCallback implements Runnable {
    final String itemId;

    RegisterSuccessCallback(final String itemId) {
        this.itemId = itemId;
    }

    @Override
    public final void run() {
        SSGameCoupon.onSSGameCouponRegister(true, itemId);
    }
}
