/*
 * Stand-in for a Nacos server, which no registry here serves: a small in-memory server on the
 * JDK's HTTP server, answering only the v1 HTTP calls that nacos-client 1.4 makes for this
 * project's jobs: configs and their long poll, and instance register, beat, deregister and list.
 * Start it alone with: java stubs/nacos/stub/nacos/NacosServer.java [port]  (8848 by default)
 */
package stub.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class NacosServer {

    private static final String WORD = "\2", LINE = "\1";

    /**
     * tenant, group and dataId, joined by WORD, to the content
     */
    private final Map<String, String> configs = new ConcurrentHashMap<String, String>();
    /**
     * namespace and grouped service name, joined by WORD, to each instance's ip:port and json
     */
    private final Map<String, Map<String, String>> services = new ConcurrentHashMap<String, Map<String, String>>();
    private final HttpServer server;

    public NacosServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/", this::handle);
        // A held long poll takes one thread and blocks no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        NacosServer server = new NacosServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
        System.out.println("Nacos stand-in on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod(), body = "ok";
        int code = 200;
        try {
            Map<String, String> p = params(exchange);
            if (path.endsWith("/cs/configs")) {
                String key = p.getOrDefault("tenant", "") + WORD + p.get("group") + WORD + p.get("dataId");
                if ("POST".equals(method)) {
                    synchronized (configs) {
                        configs.put(key, p.get("content"));
                        configs.notifyAll();
                    }
                    System.out.println("config stored: " + key.replace(WORD, "/"));
                    body = "true";
                } else if ((body = configs.get(key)) == null) {
                    code = 404;
                    body = "config data not exist";
                }
            } else if (path.endsWith("/cs/configs/listener")) {
                body = URLEncoder.encode(poll(exchange, p.get("Listening-Configs")), "UTF-8");
            } else if (path.endsWith("/ns/instance/beat")) {
                // Beats are only acknowledged, so an instance stays listed until it is
                // deregistered, whereas a Nacos server marks ephemeral instances without beats
                // unhealthy and then removes them.
                body = "{\"clientBeatInterval\":5000}";
            } else if (path.endsWith("/ns/instance/list")) {
                // Every stored instance is listed as healthy whatever clusters or healthyOnly ask
                // for, whereas a Nacos server filters the list by them.
                body = "{\"name\":\"" + p.get("serviceName") + "\",\"hosts\":["
                        + String.join(",", instances(p).values()) + "]}";
            } else if (path.endsWith("/ns/instance")) {
                String key = p.get("ip") + ":" + p.get("port"), service = p.get("namespaceId") + "/" + p.get("serviceName");
                if ("POST".equals(method)) {
                    instances(p).put(key, "{\"ip\":\"" + p.get("ip") + "\",\"port\":" + p.get("port")
                            + ",\"weight\":" + p.get("weight") + ",\"clusterName\":\"" + p.get("clusterName")
                            + "\",\"serviceName\":\"" + p.get("serviceName") + "\",\"healthy\":true,\"enabled\":true}");
                    System.out.println("instance added: " + service + " " + key + " cluster " + p.get("clusterName"));
                } else if (instances(p).remove(key) != null) {
                    System.out.println("instance removed: " + service + " " + key);
                }
            } else {
                // Any other path gets a 404 here, whereas a Nacos server serves many more
                // endpoints.
                code = 404;
                body = "not served by this stand-in: " + path;
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private Map<String, String> instances(Map<String, String> p) {
        return services.computeIfAbsent(p.get("namespaceId") + WORD + p.get("serviceName"), k -> new ConcurrentHashMap<String, String>());
    }

    /**
     * Answers the keys whose md5 differs from the stored content's, holding the poll until one
     * does or the client's timeout runs out, unless the client asks for no hang-up.
     */
    private String poll(HttpExchange exchange, String listening) throws Exception {
        String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        boolean hold = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup") == null;
        long end = System.currentTimeMillis() + (timeout == null ? 30000 : Long.parseLong(timeout));
        synchronized (configs) {
            String changed = changed(listening);
            while (changed.isEmpty() && hold && System.currentTimeMillis() < end) {
                configs.wait(Math.max(1, end - System.currentTimeMillis()));
                changed = changed(listening);
            }
            return changed;
        }
    }

    private String changed(String listening) throws Exception {
        StringBuilder changed = new StringBuilder();
        for (String line : listening.split(LINE)) {
            // dataId, group, md5 and, when not blank, tenant
            String[] w = line.split(WORD, -1);
            String tenant = w.length > 3 ? w[3] : "";
            if (w.length > 2 && !w[2].equals(md5(configs.get(tenant + WORD + w[1] + WORD + w[0])))) {
                changed.append(w[0]).append(WORD).append(w[1]).append(tenant.isEmpty() ? "" : WORD + tenant).append(LINE);
            }
        }
        return changed.toString();
    }

    private static String md5(String content) throws Exception {
        if (content == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(content.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * The query's and the form body's parameters, decoded.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }
}
