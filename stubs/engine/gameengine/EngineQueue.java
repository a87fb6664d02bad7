// Stand-in for the game engine's native side: its GL thread queue. A real engine runs each task on
// its GL thread; here the main looper plays that thread.
package gameengine;

import android.os.Handler;
import android.os.Looper;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;

public final class EngineQueue implements CommonGLQueueMessage {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void run(Runnable runnable) {
        handler.post(runnable);
    }
}
