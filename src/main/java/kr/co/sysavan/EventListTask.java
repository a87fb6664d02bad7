/*
 * Holds the outcome of an event-list request and hands it, when run from the queue, to the native
 * onEventList callback.
 */
package kr.co.sysavan;

final
class EventListTask implements Runnable
{
    final boolean success;
    final String list;

    EventListTask(
        final boolean success,
        final String list
    )
    {
        this.success = success;
        this.list = list;
    }

    @Override
    public final
    void run() {
        SSGameIServiceAPI.onEventList(this.success, this.list);
    }
}
