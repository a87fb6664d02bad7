/*
 * Holds a payment-send success flag and passes it to the native onSendPaymentToKakao callback when
 * run.
 */
package kr.co.sysavan;

final
class SendPaymentToKakaoTask implements Runnable
{
    final boolean success;

    SendPaymentToKakaoTask(final boolean success) {
        this.success = success;
    }

    @Override
    public final
    void run() {
        SSGameIServiceAPI.onSendPaymentToKakao(this.success);
    }
}
