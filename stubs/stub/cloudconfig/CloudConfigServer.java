// Stand-in for the cloud-config server: answers check-update requests and serves config bodies on loopback from the configs it holds.
package stub.cloudconfig;

import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigRequest;
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okio.ByteString;

public final class CloudConfigServer implements AutoCloseable {

    public static final String PATH = "/checkUpdate";
    public static final String CONFIGS = "/configs";

    private final Map<String, CheckUpdateConfigItem> configs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Listens on a loopback port chosen by the system. */
    public CloudConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::checkUpdate);
        server.createContext(CONFIGS + "/", this::config);
        server.start();
    }

    /** Holds the config in this version, replacing any other version of it. */
    public void put(String configCode, int type, int version) {
        configs.put(configCode, new CheckUpdateConfigItem(configCode, type, version));
    }

    /** Holds the config in this version with its body, served at configUrl()/code/version. */
    public void put(String configCode, int type, int version, byte[] body) {
        put(configCode, type, version);
        bodies.put(configCode + "/" + version, body);
    }

    /** The check-update url, on this machine's loopback address. */
    public String url() {
        return base() + PATH;
    }

    /** Where the held configs' bodies are served, as code/version below it. */
    public String configUrl() {
        return base() + CONFIGS;
    }

    private String base() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void config(HttpExchange exchange) throws IOException {
        byte[] body = bodies.get(exchange.getRequestURI().getPath().substring(CONFIGS.length() + 1));
        if (body == null) send(exchange, 404, new byte[0]);
        else send(exchange, 200, body);
    }

    /** Reads the gzipped, URL-safe Base64 request in the "body" parameter; answers the held configs newer than asked. */
    private void checkUpdate(HttpExchange exchange) throws IOException {
        String body = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("body=")) body = param.substring(5);
        }
        try {
            if (body == null) throw new IOException("no body parameter");
            CheckUpdateConfigRequest request;
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(body)))) {
                request = CheckUpdateConfigRequest.ADAPTER.decode(in.readAllBytes());
            }
            List<CheckUpdateConfigItem> newer = new ArrayList<>();
            for (CheckUpdateConfigItem asked : request.getItem_list()) {
                CheckUpdateConfigItem held = configs.get(String.valueOf(asked.getConfig_code()));
                int askedVersion = asked.getVersion() == null ? 0 : asked.getVersion();
                if (held != null && held.getVersion() > askedVersion) newer.add(held);
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(answer)) {
                out.write(CheckUpdateConfigResponse.ADAPTER.encode(new CheckUpdateConfigResponse(200, newer, null, null, ByteString.EMPTY)));
            }
            send(exchange, 200, answer.toByteArray());
        } catch (IOException | IllegalArgumentException e) {
            send(exchange, 400, String.valueOf(e.getMessage()).getBytes());
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
