/*
 * Keeps the success and registered flags of a Kakao registration, so that running it later from
 * the queue forwards both unchanged to native onPlayerRegisterToKakao.
 */
package kr.co.sysavan;

final
class PlayerRegisterToKakaoTask implements Runnable
{
    final boolean success;
    final boolean registered;

    PlayerRegisterToKakaoTask(
            final boolean success,
            final boolean registered
    )
    {
        this.success = success;
        this.registered = registered;
    }

    @Override
    public final
    void run() {
        SSGameIServiceAPI.onPlayerRegisterToKakao(this.success, this.registered);
    }
}
