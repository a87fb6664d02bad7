package kr.co.sysavan.ssgamelib;

/**
 * The game engine's queue for its GL thread: the facades hand results to it, and the engine runs
 * each task there.
 */
public interface CommonGLQueueMessage {
    void run(Runnable runnable);
}
