/*
 * Keeps the success and registered flags of a realm registration, so that running it later from
 * the queue forwards both unchanged to native onPlayerRegisterToRealm.
 */
package kr.co.sysavan;

final
class PlayerRegisterToRealmTask implements Runnable
{
    final boolean success;
    final boolean registered;

    PlayerRegisterToRealmTask(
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
        SSGameIServiceAPI.onPlayerRegisterToRealm(this.success, this.registered);
    }
}
