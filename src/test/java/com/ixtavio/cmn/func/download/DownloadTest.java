/*
 * Runs the connect probe and the segment downloader against a local HttpServer that serves a fixed
 * 10000-byte body. The server also answers with redirects, ranges, a missing length and 404s. Each
 * runnable runs on its own thread, and the test joins it before reading what its listener or
 * callback recorded. The probe tests cover redirects, content length, range support, error codes
 * and silence when paused or cancelled. The segment tests cover writing at offsets, servers that
 * ignore Range, short bodies and failed writes.
 */
package com.ixtavio.cmn.func.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixtavio.cmn.an.net.NetRequest;
import com.ixtavio.cmn.an.net.NetResponse;
import com.ixtavio.cmn.func.download.connect.ConnectRunnable;
import com.ixtavio.cmn.func.download.entity.DownloadException;
import com.ixtavio.cmn.func.download.entity.ThreadInfo;
import com.ixtavio.cmn.func.download.runnable.IDownloadRunnable;
import com.ixtavio.cmn.func.download.runnable.MultiDownloadRunnable;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Byte values vary with the index, so a segment written at a wrong offset would not match the
     * body.
     */
    private final byte[] body = new byte[10000];
    private HttpServer server;
    private String base;
    private final Context context = RuntimeEnvironment.getApplication();
    private ThreadInfo progress;

    @Before
    public void setUp() throws IOException {
        // For example, index 256 gives 1792 + 1 = 1793, which casts to the byte 1.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7 + i / 256);
        // Port 0 picks a free loopback port, and base records it so that absolute redirect urls
        // point back here.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        String range = x.getRequestHeaders().getFirst("Range");
        int from = 0, to = body.length - 1, code = 200;
        // Redirect paths answer 302 with an empty body, and /loop points to itself without end.
        if (path.startsWith("/jump") || path.equals("/loop")) {
            // /jump3 -> /jump2 -> /jump1 -> /file: three redirects, the last with a relative Location
            x.getResponseHeaders().add("Location", path.equals("/jump1") ? "file" : base + (path.equals("/loop") ? "/loop" : "/jump" + (path.charAt(5) - '1')));
            code = 302;
        } else if (path.equals("/file") && range != null || path.equals("/short")) {
            String[] r = range.substring(6).split("-");
            from = Integer.parseInt(r[0]);
            // /short returns only ten bytes from the start offset, whatever end was asked for.
            to = path.equals("/short") ? from + 9 : Integer.parseInt(r[1]);
            code = 206;
        } else if (path.equals("/file")) {
            // A plain /file request gets 200 with the whole body and announces byte-range support.
            x.getResponseHeaders().add("Accept-Ranges", "bytes");
        } else if (!path.equals("/full") && !path.equals("/nolen")) {
            code = 404;
        }
        byte[] out = code == 302 || code == 404 ? new byte[0] : Arrays.copyOfRange(body, from, to + 1);
        // In sendResponseHeaders, 0 means chunked with no declared length and -1 means no body, so
        // /nolen hides its length and empty replies send nothing.
        x.sendResponseHeaders(code, path.equals("/nolen") ? 0 : out.length == 0 ? -1 : out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    private static void runOnThread(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        // The join waits at most 20 seconds, after which the test checks whatever was recorded by
        // then.
        t.join(20000);
    }

    private DownloadInfo info(String path) {
        DownloadInfo info = new DownloadInfo();
        info.allowMobileNetwork = true;
        info.netRequest = new NetRequest.Builder().setUrl(base + path).build();
        return info;
    }

    /** Runs a probe and returns what its listener heard. */
    private List<Object> probe(DownloadInfo info, int stop) throws InterruptedException {
        List<Object> heard = new ArrayList<>();
        ConnectRunnable r = new ConnectRunnable(context, info, new ConnectRunnable.ConnectListener() {
            @Override
            public void onConnected(long id, long contentLength, boolean acceptRanges, NetResponse netResponse) {
                heard.addAll(Arrays.asList(contentLength, acceptRanges));
            }

            @Override
            public void onError(DownloadException e) {
                heard.add(e.getErrorCode());
            }
        });
        // The codes 103 and 104 only select whether to pause or cancel before the run; either way
        // the probe reports nothing.
        if (stop == 103) r.pause();
        if (stop == 104) r.cancel();
        runOnThread(r);
        return heard;
    }

    @Test
    public void probeFollowsRedirectToLengthAndRanges() throws Exception {
        DownloadInfo info = info("/jump3");
        assertEquals(Arrays.asList(10000L, true), probe(info, 0));
        // The probe stores the final url of the chain, which is the relative "file" Location
        // resolved against the last hop.
        assertEquals(base + "/file", info.redirectUrl);
    }

    @Test
    public void probeErrors() throws Exception {
        // A 404 gives 20006, a body with no declared length gives 20005, and an endless redirect
        // gives 20007.
        assertEquals(Arrays.asList(20006), probe(info("/missing"), 0));
        assertEquals(Arrays.asList(20005), probe(info("/nolen"), 0));
        assertEquals(Arrays.asList(20007), probe(info("/loop"), 0));
        assertEquals(Arrays.asList(), probe(info("/file"), 103));
        assertEquals(Arrays.asList(), probe(info("/file"), 104));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the probe reports 20001.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList(20001), probe(info("/file"), 0));
    }

    /** Downloads start..end of the info's url into file and returns 0 on onFinish, else the error code. */
    private int segment(String path, String redirect, File file, long start, long end) throws InterruptedException {
        DownloadInfo info = info(path);
        // A non-null redirect path is stored as a full url before the run.
        info.redirectUrl = redirect == null ? null : base + redirect;
        info.savePath = file.getPath();
        info.contentInfo = new DownloadInfo.ContentInfo(body.length);
        // The result starts at -1, so a run that never calls back returns -1.
        int[] result = {-1};
        // The ThreadInfo is kept in progress so that a test can read its downloaded length
        // afterwards.
        runOnThread(new MultiDownloadRunnable(null, context, info, progress = new ThreadInfo(0, start, end, 0),
                new IDownloadRunnable.Callback() {
                    @Override
                    public void onFinish() {
                        result[0] = 0;
                    }

                    @Override
                    public void onError(DownloadException e) {
                        result[0] = e.getErrorCode();
                    }
                }));
        return result[0];
    }

    @Test
    public void segmentsWrittenAtTheirOffsets() throws Exception {
        File file = File.createTempFile("seg", ".bin");
        // the first segment goes to the redirect url, as /missing answers 404
        assertEquals(0, segment("/missing", "/file", file, 0, 4096));
        // a server that ignores Range sends the whole file from byte 0
        assertEquals(0, segment("/full", null, file, 4097, body.length - 1));
        // The segments 0..4096 and 4097..9999 together cover the whole file, so it matches the
        // body byte for byte.
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // /short sends 10 of the 100 requested bytes, and the run ends with 20004.
        assertEquals(20004, segment("/short", null, File.createTempFile("seg", ".bin"), 100, 199));
        // a write that fails (the save path is a folder) ends the segment and leaves progress at 0
        assertEquals(20004, segment("/file", null, Files.createTempDirectory("seg").toFile(), 0, 99));
        assertEquals(0, progress.getDownloadedLength());
    }
}
