/*
 * Holds a set-meta success flag and passes it to the native onPlayerSetMetaByKey callback when
 * run.
 */
package kr.co.sysavan;

final
class PlayerSetMetaTask implements Runnable
{
    final boolean success;

    PlayerSetMetaTask(final boolean success) {
        this.success = success;
    }

    @Override
    public final
    void run() {
        SSGameIServiceAPI.onPlayerSetMetaByKey(this.success);
    }
}
