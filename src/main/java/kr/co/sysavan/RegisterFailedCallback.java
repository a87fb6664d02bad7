/*
 * Shared stateless task that reports a failed coupon registration to native code with an empty
 * item id.
 */
package kr.co.sysavan;

final class RegisterFailedCallback implements Runnable
{
    public static final RegisterFailedCallback INSTANCE;

    @Override
    public final void run() {
        SSGameCoupon.onSSGameCouponRegister(false, "");
    }

    private RegisterFailedCallback() {
    }

    static {
        INSTANCE = new RegisterFailedCallback();
    }
}
