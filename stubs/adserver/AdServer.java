// Stand-in for the goodad ad server (an ad service, not part of this project): a small HTTP server on
// this machine that answers the SDK's requests from a stock of ads set by whoever starts it, and
// records and prints each request it gets. Its ads are plain placeholder pages.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class AdServer {
    /** Each request got, as path?query. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> stock;
    private final String baseUrl;
    private final HttpServer server;

    /**
     * Starts serving on the host and port of baseUrl.
     *
     * @param stock the kinds of ad it has: "still", "movie", "dialog"
     */
    public AdServer(String baseUrl, String... stock) throws IOException {
        this.baseUrl = baseUrl;
        this.stock = new TreeSet<>(Arrays.asList(stock));
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("[ad server] serving " + this.stock + " at " + baseUrl);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(path + "?" + query);
        System.out.println("[ad server] " + exchange.getRequestMethod() + " " + path + "?" + query);
        Map<String, String> params = parse(query);
        boolean keyed = params.containsKey("key") && !params.get("key").isEmpty();
        int status = 200;
        String body = "";
        switch (path) {
            case "/iav1/fullscreen":
                String kind = "true".equals(params.get("movieDistributionFlag")) && stock.contains("movie") ? "movie"
                        : "true".equals(params.get("isDistributionFlag")) && stock.contains("still") ? "still" : null;
                body = keyed && kind != null ? fullscreenPage(kind, params.get("width"), params.get("height")) : "";
                break;
            case "/iav1/dialog":
                body = keyed && stock.contains("dialog")
                        ? "<html><body style=\"margin:0;background:#6A1B9A;color:#FFF;font-size:32px;text-align:center\">"
                        + "<a href=\"" + baseUrl + "/iav1/click?kind=dialog\" style=\"color:#FFF\">DIALOG AD</a></body></html>" : "";
                break;
            case "/iav1/conversion":
                body = "{\"recorded\":true}";
                break;
            case "/iav1/click":
                body = "<html><body>advertiser's page</body></html>";
                break;
            default:
                status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.endsWith("conversion") ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An ad page of the given size: start() shows it, and a movie reports its start and end by navigating. */
    private String fullscreenPage(String kind, String width, String height) {
        String movie = "movie".equals(kind)
                ? "location.href='goodad://movie/start';setTimeout(function(){location.href='goodad://movie/end';},5000);" : "";
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=" + width + "\">"
                + "<script>function start(){document.getElementById('ad').style.display='block';" + movie + "}</script>"
                + "</head><body style=\"margin:0;background:#000\">"
                + "<a id=\"ad\" href=\"" + baseUrl + "/iav1/click?kind=" + kind + "\" style=\"display:none;width:" + width
                + "px;height:" + height + "px;line-height:" + height + "px;background:#F9A825;color:#000;"
                + "font-size:48px;text-align:center;text-decoration:none\">" + kind.toUpperCase() + " AD</a>"
                + "</body></html>";
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
