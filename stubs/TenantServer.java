// Stand-in for the analytics tenant and its sign-in service: one HTTPS server on localhost plays both
// hosts, checks accounts and the request ids it issued, and keeps sessions in a cookie.
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TenantServer {

    public record Entry(String method, String path, String form, String cacheControl, String language, String user) {}

    public final List<Entry> log = new CopyOnWriteArrayList<>();
    // Issued request ids, in order, each true once it has been used.
    public final Map<String, Boolean> requestIds = Collections.synchronizedMap(new LinkedHashMap<>());
    // Session id to user.
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<String> accounts;
    private final byte[] png;
    private final HttpsServer server;

    public TenantServer(int port, String... accounts) throws Exception {
        this.accounts = List.of(accounts);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", image);
        png = image.toByteArray();
        char[] password = "changeit".toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
        keys.init(KeyStore.getInstance(new File("stubs/tenant.p12"), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    // Arguments: the port, then the accounts as user:password.
    public static void main(String[] args) throws Exception {
        new TenantServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Stand-in tenant on https://localhost:" + args[0]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Headers headers = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
        String target = query == null ? path : path + "?" + query;
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String cookie = headers.getFirst("Cookie");
        String session = cookie == null ? null : cookie.replaceFirst(".*session=([^;]*).*", "$1");
        String user = session == null ? null : sessions.get(session);
        String page = "OK";
        int status = 200;
        // One port serves both the analytics host and the login host, so here they share a single
        // address.
        if (path.equals("/analytics/") || path.equals("/analytics")) {
            String requestId = UUID.randomUUID().toString();
            requestIds.put(requestId, false);
            page = "<form name='loginForm' action='/oam/server/auth_cred_submit'>"
                    + "<input name='request_id' value='" + requestId + "'><input name='registrationUrl' value='/oim/register'>"
                    + "<input name='trackRegistrationUrl' value='/oim/track'></form><a href='/admin/forgotpwd'>Forgot Password</a>";
        } else if (target.equals("/oam/server/auth_cred_submit")) {
            String userid = field(form, "userid");
            if (Boolean.FALSE.equals(requestIds.replace(field(form, "request_id"), true))
                    && accounts.contains(userid + ":" + field(form, "password"))) {
                session = UUID.randomUUID().toString();
                sessions.put(session, userid);
                user = userid;
                exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                page = frame("CacheStaticFiles&timeout=3&frame=signin-", session);
            } else {
                status = 401;
            }
        } else if (target.equals("/analytics/saw.dll?Logoff")) {
            if (session != null) {
                sessions.remove(session);
            }
        } else if (path.equals("/analytics/saw.dll") && user == null) {
            status = 401;
        } else if (target.equals("/analytics/saw.dll?bieehome")) {
            page = frame("CacheStaticFiles&frame=home-", session);
        } else if (target.equals("/analytics/saw.dll?CheckAuthStatus")) {
            page = "Signed in as " + user;
        } else if (!target.startsWith("/analytics/saw.dll?CacheStaticFiles")
                && !target.matches("/fusion_apps/global/images/\\w+\\.png")) {
            status = 404;
        }
        Entry entry = new Entry(exchange.getRequestMethod(), target, form, headers.getFirst("Cache-Control"),
                headers.getFirst("Accept-Language"), user);
        log.add(entry);
        System.out.println(entry + " " + status);
        // Every .png path gets the same blank 1x1 image, and other accepted pages return the text
        // OK, where a real tenant serves its own content.
        byte[] body = path.endsWith(".png") ? png : page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    // The frame's source carries a value made for the session, so a request for it shows it was extracted.
    private static String frame(String query, String session) {
        return "<iframe title='hidden iframe' src='/analytics/saw.dll?" + query + Integer.toHexString(session.hashCode()) + "'></iframe>";
    }

    private static String field(String form, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(form);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
    }
}
