// Stand-in for the load-testing host's scripting API.
package oracle.oats.scripting.modules.http.api;

import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HTTPService {

    public record Param(String name, String value) {}

    public enum EncodeOptions { None }

    // Innermost first: a {{name}} or {{name,fallback}} that holds no other braces.
    private static final Pattern VARIABLE = Pattern.compile("\\{\\{([^{},]*)(?:,([^{}]*))?\\}\\}");

    private final Map<String, String> variables;
    private final CookieManager cookies = new CookieManager();
    private final HttpClient follow = client(HttpClient.Redirect.NORMAL);
    private final HttpClient stay = client(HttpClient.Redirect.NEVER);
    private final Map<String, String> always = new HashMap<>();
    private final XPath xpath = XPathFactory.newInstance().newXPath();
    private String page = "";
    // Parsed from page on the first extraction after each response.
    private Document document;

    public HTTPService(Map<String, String> variables) {
        this.variables = variables;
    }

    private HttpClient client(HttpClient.Redirect redirect) {
        return HttpClient.newBuilder().cookieHandler(cookies).followRedirects(redirect).build();
    }

    public void setUserAgent(String userAgent) {
        always.put("User-Agent", userAgent);
    }

    public void setAcceptLanguage(String language) {
        always.put("Accept-Language", language);
    }

    public Param param(String name) {
        return new Param(name, null);
    }

    public Param param(String name, String value) {
        return new Param(name, value);
    }

    public Param[] querystring(Param[] params) {
        return params;
    }

    public Param[] postdata(Param[] params) {
        return params;
    }

    public Header[] headers(Header[] headers) {
        return headers;
    }

    public Header header(String name, String value, Header.HeaderAction action) {
        return new Header(name, value, action);
    }

    /**
     * The id is not used in this stub.
     */
    public void get(int id, String url, Param[] querystring, Header[] headers, boolean redirect, String encoding,
            String charset) throws Exception {
        post(id, url, querystring, null, headers, redirect, encoding, charset);
    }

    // Without postdata the request is a GET.
    public void post(int id, String url, Param[] querystring, Param[] postdata, Header[] headers, boolean redirect,
            String encoding, String charset) throws Exception {
        String target = resolve(url);
        if (querystring != null) {
            target += (target.contains("?") ? "&" : "?") + encode(querystring, encoding);
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target));
        if (postdata != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded");
            request.POST(HttpRequest.BodyPublishers.ofString(encode(postdata, encoding)));
        }
        always.forEach(request::setHeader);
        for (Header header : headers == null ? new Header[0] : headers) {
            // The header's action is not read, and each header simply replaces any earlier value
            // of that name.
            request.setHeader(resolve(header.name()), resolve(header.value()));
        }
        HttpResponse<byte[]> response = (redirect ? follow : stay).send(request.build(),
                HttpResponse.BodyHandlers.ofByteArray());
        page = new String(response.body(), Charset.forName(charset == null ? "UTF-8" : charset));
        document = null;
        String line = (postdata == null ? "GET " : "POST ") + target + " " + response.statusCode();
        System.out.println(line);
        if (response.statusCode() >= 400) {
            throw new Exception(line);
        }
    }

    private String encode(Param[] params, String encoding) {
        Charset charset = Charset.forName(encoding == null ? "UTF-8" : encoding);
        return Stream.of(params).map(param -> URLEncoder.encode(resolve(param.name()), charset)
                + (param.value() == null ? "" : "=" + URLEncoder.encode(resolve(param.value()), charset)))
                .collect(Collectors.joining("&"));
    }

    private String resolve(String text) {
        for (Matcher m = VARIABLE.matcher(text); m.find(); m = VARIABLE.matcher(text)) {
            String value = variables.getOrDefault(m.group(1), m.group(2));
            if (value == null) {
                throw new IllegalStateException("variable " + m.group(1) + " is not set");
            }
            text = text.substring(0, m.start()) + value + text.substring(m.end());
        }
        return text;
    }

    /**
     * The recorded value and the encode options are not used in this stub.
     */
    public void solveXPath(String variable, String path, String recorded, int index, EncodeOptions options)
            throws Exception {
        if (document == null) {
            DOMParser parser = new DOMParser();
            // Off, so that the upper-case element names in the paths match.
            parser.setFeature("http://xml.org/sax/features/namespaces", false);
            parser.parse(new InputSource(new StringReader(page)));
            document = parser.getDocument();
        }
        NodeList matches = (NodeList) xpath.evaluate(path, document, XPathConstants.NODESET);
        if (index < matches.getLength()) {
            variables.put(variable, matches.item(index).getTextContent());
        } else {
            variables.remove(variable);
        }
    }
}
