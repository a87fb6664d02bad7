/*
 * Manages one shared local HttpServer. start stops any previous server and then tries ports upward
 * from the given one until construction succeeds. The server later calls onServerStarted, which
 * moves to the main thread, marks the manager ready only if that server is still the current one,
 * and fires the ReadyCallback. The Companion builds request paths for assets, for entries inside
 * an npk file and for entries carrying an encrypted size token, and baseUrl supplies the loopback
 * address and port. The token key is random and is created once each time the class is loaded.
 */
package kr.co.sysavan.ssmovieplayer.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

import kr.co.sysavan.sspatcher.StringCipher;

/**
 * ServerManager.java
 *      로컬 내장 서버 관리 ServerManager
 *  1. 서버 시작
 *  2. 서버 종료
 *  3. 서버 상태 확인 등의 역할 수행
 */
public final class ServerManager implements HttpServer.ServerListener {
    private static ServerManager instance;
    public static final Companion Companion = new Companion();
    public static int port = 18080;
    public static StringCipher crypto = new StringCipher();
    /**
     * Sixteen random bytes Base64-encoded in the static block; this key is what encryptedNpkUrl
     * encrypts with.
     */
    public static String key;
    /**
     * Bound to the main looper, so readiness changes and the ReadyCallback happen on the UI
     * thread.
     */
    private static final Handler uiHandler;
    /**
     * Volatile, so baseUrl and the posted runnable can read the current server without holding the
     * lock.
     */
    private volatile HttpServer httpd;
    private volatile boolean ready;
    private ReadyCallback callback;

    static {
        String encodeToString = Base64.encodeToString(StringCipher.Companion.randomBytes(16), Base64.DEFAULT);
        Intrinsics.checkNotNull(encodeToString);
        key = encodeToString;
        uiHandler = new Handler(Looper.getMainLooper());
    }

    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Static accessors that let the anonymous Runnable in onServerStarted reach the private
     * fields.
     */
    public static final ReadyCallback getCallback(ServerManager serverManager) {
        return serverManager.callback;
    }

    public static final void setReady(ServerManager serverManager, boolean ready) {
        serverManager.ready = ready;
    }

    public static final void setInstance(ServerManager serverManager) {
        ServerManager.instance = serverManager;
    }

    public static final ServerManager getCurrentInstance() {
        return instance;
    }

    public final HttpServer getHttpd() {
        return this.httpd;
    }

    public final synchronized void start(Context context, int firstPort, ReadyCallback readyCallback) {
        int nextPort;
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Stopping first clears ready and drops the old server, so a late onServerStarted from
        // that server fails the identity check below.
        stop();
        this.callback = readyCallback;
        int tryPort = firstPort;
        // Try successive ports until the server can be created
        while (true) {
            nextPort = tryPort + 1;
            try {
                this.httpd = new HttpServer(context, tryPort, this);
                break;
            } catch (IOException e) {
                // A port that fails with IOException is skipped; for example, if 18080 is busy the
                // next attempt uses 18081.
                tryPort = nextPort;
            }
        }
    }

    @Override
    public void onServerStarted(final HttpServer httpServer) {
        Intrinsics.checkParameterIsNotNull(httpServer, "httpd");
        synchronized (this) {
            // Posted rather than run directly, so ready is set and the callback fires on the main
            // thread while holding the instance lock there.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    synchronized (ServerManager.this) {
                        ServerManager serverManager = ServerManager.this;
                        // Identity check: if the server was stopped or replaced before this runs,
                        // ready becomes false and no callback is made.
                        ServerManager.setReady(serverManager, serverManager.getHttpd() == httpServer);
                        if (ServerManager.this.isReady()) {
                            ReadyCallback readyCallback = ServerManager.getCallback(ServerManager.this);
                            if (readyCallback != null) {
                                readyCallback.onReady();
                            }
                        }
                    }
                }
            });
        }
    }

    public final synchronized boolean isReady() {
        return this.ready;
    }

    public final synchronized void stop() {
        // Cleared before shutdown so isReady reports false at once, even while the old server is
        // still stopping.
        this.ready = false;
        HttpServer httpServer = this.httpd;
        if (httpServer != null) {
            httpServer.stop();
        }
        this.httpd = null;
    }

    public final synchronized boolean isRunning() {
        return this.httpd != null;
    }

    public final String baseUrl() {
        HttpServer httpServer = this.httpd;
        int serverPort = httpServer != null ? httpServer.getPort() : 0;
        String format = String.format(Locale.US, "http://127.0.0.1:%d", serverPort);
        Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(locale, format, *args)");
        return format;
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Returns the current instance without creating one.
         */
        public static final ServerManager peekInstance(Companion companion) {
            return ServerManager.getCurrentInstance();
        }

        public final String assetUrl(String filePath) {
            Intrinsics.checkParameterIsNotNull(filePath, "filePath");
            // Only one leading slash is removed; for example, "/img/a.png" becomes
            // "/asset/img/a.png".
            if (filePath.startsWith("/")) {
                filePath = filePath.substring(1);
                Intrinsics.checkExpressionValueIsNotNull(filePath, "(this as java.lang.String).substring(startIndex)");
            }
            String format = String.format("/asset/%s", filePath);
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
            return format;
        }

        public final String npkUrl(String npkPath, String entryName) {
            Intrinsics.checkParameterIsNotNull(npkPath, "npkPath");
            if (npkPath.startsWith("/")) {
                npkPath = npkPath.substring(1);
                Intrinsics.checkExpressionValueIsNotNull(npkPath, "(this as java.lang.String).substring(startIndex)");
            }
            // For example, npkUrl("/data/x.npk", "a.mp4") gives "/file/data/x.npk@npk/a.mp4";
            // entryName is inserted unchanged.
            String format = String.format("/file/%s@npk/%s", npkPath, entryName);
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
            return format;
        }

        // The four ints are encrypted with the session key and embedded in the path
        public final String encryptedNpkUrl(String npkPath, String entryName, int ww, int wh, int sw, int sh) {
            Intrinsics.checkParameterIsNotNull(npkPath, "npkPath");
            // Exactly 16 bytes, holding four big-endian ints (ByteBuffer's default order) in the
            // order ww, wh, sw, sh.
            ByteBuffer bb = ByteBuffer.allocate(16);
            bb.putInt(ww);
            bb.putInt(wh);
            bb.putInt(sw);
            bb.putInt(sh);
            ((Buffer) bb).rewind();
            byte[] encrypted = null;
            try {
                // array() returns the whole backing array regardless of position, so all 16 bytes
                // are encrypted.
                byte[] array = bb.array();
                Intrinsics.checkExpressionValueIsNotNull(array, "bb.array()");
                encrypted = ServerManager.crypto.encrypt(ServerManager.key, array);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // URL_SAFE, NO_WRAP and NO_PADDING, so the token has no '/', '+', '=' or
            // line breaks and fits inside one path segment.
            String token = Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (npkPath.startsWith("/")) {
                npkPath = npkPath.substring(1);
                Intrinsics.checkExpressionValueIsNotNull(npkPath, "(this as java.lang.String).substring(startIndex)");
            }
            // The token adds a second @ segment, giving "/file/data/x.npk@npk@TOKEN/a.mp4"
            // compared with npkUrl's "/file/data/x.npk@npk/a.mp4".
            String format = String.format("/file/%s@npk@%s/%s", npkPath, token, entryName);
            Intrinsics.checkExpressionValueIsNotNull(format, "java.lang.String.format(format, *args)");
            return format;
        }

        /**
         * Creates the shared instance on the first call and returns that same instance on later
         * calls.
         */
        public final ServerManager getInstance() {
            if (peekInstance(this) == null) {
                ServerManager.setInstance(new ServerManager());
            }
            ServerManager serverManager = ServerManager.getCurrentInstance();
            if (serverManager == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
            }
            return serverManager;
        }
    }
}
