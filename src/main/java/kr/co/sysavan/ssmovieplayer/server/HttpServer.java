/*
 * Serves local files to the movie player over HTTP on the loopback address, one request per
 * connection. The constructor binds the socket and starts a daemon accept thread that first calls
 * the listener, then accepts connections and gives each one its own daemon worker. A worker reads
 * the request line and headers, maps the path to a Source (an app asset, or an entry of a package
 * opened as a ZIP archive, optionally guarded by a token), and writes either the whole body or a
 * single byte range. The clients set is shared by the accept thread, the workers and stop, and
 * every use of it locks the set itself.
 */
package kr.co.sysavan.ssmovieplayer.server;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * HttpServer.java
 *      The local server the movie player reads from, on 127.0.0.1 only.
 *  /asset/PATH                    a file from the app's assets
 *  /file/PATH@npk/ENTRY           an entry inside the npk package at PATH
 *  /file/PATH@npk@TOKEN/ENTRY     the same, with ServerManager's encrypted four ints as TOKEN
 *
 * STAND-IN: the npk package format is not in the sources. This server reads a package as a ZIP
 * archive instead of the real format; the token is only checked to decrypt with this session's
 * key, as the ZIP reading has no use for the four ints.
 */
public final class HttpServer {

    public interface ServerListener {
        void onServerStarted(HttpServer httpServer);
    }

    private static final String TAG = "SSMoviePlayerHttpd";
    /**
     * Only one range matches; a list such as "bytes=0-1,5-6" fails matches() and the whole body is
     * sent with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Context context;
    private final ServerSocket serverSocket;
    private final Thread acceptThread;
    /**
     * Guarded by synchronizing on the set itself, as the accept thread, the workers and stop all
     * change it.
     */
    private final Set<Socket> clients = new HashSet<>();

    /** Binds 127.0.0.1:port at once, so a port in use throws here. */
    public HttpServer(Context context, int port, final ServerListener listener) throws IOException {
        // The application context is kept, so the server holds no activity.
        this.context = context.getApplicationContext();
        // Backlog of 50; port 0 lets the system choose a free port, which getPort then reports.
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Called on the accept thread after the bind, so getPort already gives the bound
                // port.
                listener.onServerStarted(HttpServer.this);
                acceptLoop();
            }
        }, "SSMoviePlayerHttpd");
        // A daemon thread does not keep the process alive.
        this.acceptThread.setDaemon(true);
        this.acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Closes the listening socket and every open connection, then waits for the accept thread. */
    public void stop() {
        // Closing the listening socket makes a blocked accept() throw, which ends acceptLoop.
        closeQuietly(serverSocket);
        synchronized (clients) {
            for (Socket s : clients) {
                closeQuietly(s);
            }
            clients.clear();
        }
        try {
            // Waits at most one second; stop returns even if the thread is still running.
            acceptThread.join(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                break;
            }
            synchronized (clients) {
                // Added before the worker starts, so stop can close a connection that is still
                // being served.
                clients.add(socket);
            }
            // One thread per connection: a media player keeps one open while it asks for ranges on
            // another.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle(socket);
                    } catch (IOException e) {
                        Log.d(TAG, "connection ended: " + e);
                    } finally {
                        synchronized (clients) {
                            // Removed before the close, so stop and the worker may both close one
                            // socket, which is harmless.
                            clients.remove(socket);
                        }
                        closeQuietly(socket);
                    }
                }
            }, "SSMoviePlayerHttpd-client");
            t.setDaemon(true);
            t.start();
        }
    }

    /** A body to serve: its length and a stream from a given offset. */
    private abstract static class Source {
        final long length;
        final String name;

        Source(long length, String name) {
            this.length = length;
            this.name = name;
        }

        abstract InputStream open(long offset) throws IOException;
    }

    private void handle(Socket socket) throws IOException {
        // ISO-8859-1 maps each byte to one char, so header bytes never fail to decode.
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        String range = null;
        String line;
        // Headers are read up to the blank line; only Range is kept, and a later Range replaces an
        // earlier one.
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                range = line.substring(colon + 1).trim();
            }
        }
        String[] parts = requestLine.split(" ");
        OutputStream out = socket.getOutputStream();
        // A request line without a path, such as a lone "GET", gets 400.
        if (parts.length < 2) {
            writeStatus(out, "400 Bad Request", 0, null);
            return;
        }
        String path = parts[1];
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }

        Source source;
        try {
            source = find(path);
        } catch (SecurityException e) {
            writeStatus(out, "403 Forbidden", 0, null);
            return;
        } catch (IOException e) {
            source = null;
        }
        if (source == null) {
            writeStatus(out, "404 Not Found", 0, null);
            return;
        }

        long start = 0;
        // The default is the whole body; an empty source gives end -1 and a count of 0.
        long end = source.length - 1;
        String status = "200 OK";
        String contentRange = null;
        Matcher m = range != null ? RANGE.matcher(range) : null;
        // "bytes=-" has both numbers empty and is served whole with 200.
        if (m != null && m.matches() && (m.group(1).length() > 0 || m.group(2).length() > 0)) {
            if (m.group(1).length() == 0) {
                // bytes=-N asks for the last N bytes
                start = Math.max(0, source.length - Long.parseLong(m.group(2)));
            } else {
                start = Long.parseLong(m.group(1));
                if (m.group(2).length() > 0) {
                    // The end is clamped: length 1000 and "bytes=900-2000" give 900-999.
                    end = Math.min(end, Long.parseLong(m.group(2)));
                }
            }
            // E.g. length 1000 and "bytes=1000-", or "bytes=-0", which sets start to 1000; any
            // range on an empty source also ends here.
            if (start >= source.length || start > end) {
                writeStatus(out, "416 Range Not Satisfiable", 0, "Content-Range: bytes */" + source.length + "\r\n");
                return;
            }
            status = "206 Partial Content";
            contentRange = "Content-Range: bytes " + start + "-" + end + "/" + source.length + "\r\n";
        }

        // Bytes 800 to 999 give a count of 200.
        long count = end - start + 1;
        String type = URLConnection.guessContentTypeFromName(source.name);
        StringBuilder head = new StringBuilder();
        head.append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        if (contentRange != null) {
            head.append(contentRange);
        }
        writeStatus(out, status, count, head.toString());
        // HEAD gets the same status and headers, Content-Length included, but no body.
        if ("HEAD".equals(parts[0])) {
            return;
        }
        InputStream body = source.open(start);
        try {
            byte[] buf = new byte[16 * 1024];
            while (count > 0) {
                // Reads at most what is left; a stream that ends early ends the body early.
                int n = body.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                count -= n;
            }
            out.flush();
        } finally {
            closeQuietly(body);
        }
    }

    private static void writeStatus(OutputStream out, String status, long length, String headers) throws IOException {
        // "Connection: close" tells the client each connection serves one request.
        String head = "HTTP/1.1 " + status + "\r\n"
                + (headers != null ? headers : "")
                + "Content-Length: " + length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** The source a request path names, or null when the path has no known form. */
    private Source find(String path) throws IOException {
        if (path.startsWith("/asset/")) {
            return assetSource(Uri.decode(path.substring("/asset/".length())));
        }
        if (!path.startsWith("/file/")) {
            return null;
        }
        String rest = path.substring("/file/".length());
        // The first "@npk" splits the package path from the rest.
        int npk = rest.indexOf("@npk");
        if (npk < 0) {
            return null;
        }
        // "/file/data/x.npk@npk/a.mp4" names package /data/x.npk and entry a.mp4.
        File pkg = new File("/" + Uri.decode(rest.substring(0, npk)));
        String tail = rest.substring(npk + "@npk".length());
        int slash = tail.indexOf('/');
        if (slash < 0) {
            return null;
        }
        // The rest must be "@TOKEN/ENTRY" or "/ENTRY"; e.g. "x/a.mp4" gives null and so 404.
        if (tail.startsWith("@")) {
            checkToken(tail.substring(1, slash));
        } else if (slash != 0) {
            return null;
        }
        return npkSource(pkg, Uri.decode(tail.substring(slash + 1)));
    }

    /** A token made with another session's key (or none at all) does not decrypt: SecurityException. */
    private static void checkToken(String token) {
        byte[] ints;
        try {
            // The token is URL-safe Base64 without padding; any decode or decrypt failure becomes
            // SecurityException and so 403.
            ints = ServerManager.crypto.decrypt(ServerManager.key,
                    Base64.decode(token, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (Exception e) {
            throw new SecurityException("bad npk token", e);
        }
        // Sixteen bytes are the four 4-byte ints; only their count is checked.
        if (ints.length != 16) {
            throw new SecurityException("bad npk token");
        }
    }

    private Source assetSource(final String assetPath) throws IOException {
        // The length is counted by skipping through the asset, as a compressed one has no fixed
        // size to ask for.
        long length = 0;
        InputStream counter = context.getAssets().open(assetPath);
        try {
            while (true) {
                // skip may return 0 before the end, so a one-byte read tells the end from a skip
                // that made no progress.
                long n = counter.skip(64 * 1024);
                if (n <= 0) {
                    if (counter.read() < 0) {
                        break;
                    }
                    n = 1;
                }
                length += n;
            }
        } finally {
            closeQuietly(counter);
        }
        return new Source(length, assetPath) {
            @Override
            InputStream open(long offset) throws IOException {
                // Each request opens its own asset stream, so concurrent requests never share one.
                return skipped(context.getAssets().open(assetPath), offset);
            }
        };
    }

    private static Source npkSource(final File pkg, final String entryName) throws IOException {
        // This archive is opened only to check the entry and read its size, and is closed in the
        // finally.
        ZipFile zip = new ZipFile(pkg);
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null || entry.isDirectory()) {
                throw new FileNotFoundException(pkg.getPath() + "@" + entryName);
            }
            return new Source(entry.getSize(), entryName) {
                @Override
                InputStream open(long offset) throws IOException {
                    // Each request opens its own archive, closed by the wrapper below.
                    final ZipFile z = new ZipFile(pkg);
                    InputStream entryIn = z.getInputStream(z.getEntry(entryName));
                    // Closing the stream closes its archive too.
                    return skipped(new FilterInputStream(entryIn) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            z.close();
                        }
                    }, offset);
                }
            };
        } finally {
            zip.close();
        }
    }

    /**
     * The same skip-then-read loop as assetSource; an offset past the end just stops at the end of
     * the stream.
     */
    private static InputStream skipped(InputStream in, long offset) throws IOException {
        long left = offset;
        while (left > 0) {
            long n = in.skip(left);
            if (n <= 0) {
                if (in.read() < 0) {
                    break;
                }
                n = 1;
            }
            left -= n;
        }
        return in;
    }

    /**
     * Accepts null; a failed close is only logged.
     */
    private static void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }
}
