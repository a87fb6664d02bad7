/*
 * Keeps the success and registered flags of a Facebook registration, so that running it later from
 * the queue forwards both unchanged to native onPlayerRegisterToFacebook.
 */
package kr.co.sysavan;

final
class PlayerRegisterToFacebookTask implements Runnable
{
    final boolean success;
    final boolean registered;

    PlayerRegisterToFacebookTask(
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
        SSGameIServiceAPI.onPlayerRegisterToFacebook(this.success, this.registered);
    }
}
