/*
 * Holds a clear-meta outcome and its tag, and when run passes both unchanged to the native
 * onPlayerClearMetaByKey callback.
 */
package kr.co.sysavan;

final
class PlayerClearMetaTask implements Runnable
{
    final boolean success;
    final String tag;

    PlayerClearMetaTask(
            final boolean success,
            final String tag
    )
    {
        this.success = success;
        this.tag = tag;
    }

    @Override
    public final
    void run() {
        SSGameIServiceAPI.onPlayerClearMetaByKey(this.success, this.tag);
    }
}
