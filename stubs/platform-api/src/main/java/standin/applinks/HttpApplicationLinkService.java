/* Stand-in for the application-links platform (no registry serves it): links to other applications, requests over plain HTTP. */
package standin.applinks;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationType;
import com.atlassian.applinks.api.ReadOnlyApplicationLink;
import com.atlassian.applinks.api.ReadOnlyApplicationLinkService;
import com.atlassian.applinks.api.application.confluence.ConfluenceApplicationType;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.auth.AuthenticationProvider;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The links of this host to issue trackers, from the setting "applinks" ("id=url,id2=url2"), and to
 * wikis, from the setting "applinks.wiki", or added by a test. Requests go over HTTP; a 401 answer goes to the handler's
 * credentialsRequired. Requests of the default authentication ({@code createAuthenticatedRequestFactory()}) go as the
 * host's current user (user impersonation): header {@value #IMPERSONATION_HEADER} "user;time;signature", signed with
 * the secret that linked applications share (setting "applinks.secret"); with no secret or no current user, and with
 * any other authentication, they go with no credentials.
 */
public class HttpApplicationLinkService implements ReadOnlyApplicationLinkService {
    public static final String IMPERSONATION_HEADER = "X-Applinks-Impersonation";
    private static final long SIGNATURE_TTL_MS = 5 * 60 * 1000L;
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final ApplicationType TRACKER = new JiraApplicationType() { };
    private static final ApplicationType WIKI = new ConfluenceApplicationType() { };

    private final List<ReadOnlyApplicationLink> myLinks = new CopyOnWriteArrayList<>();
    private volatile Supplier<String> myUsers;
    private volatile String mySecret = System.getProperty("applinks.secret");

    /** Links to trackers from the setting "applinks", links to wikis from "applinks.wiki" (both "id=url,..."). */
    public HttpApplicationLinkService() {
        this(System.getProperty("applinks", ""));
        addLinks(System.getProperty("applinks.wiki", ""), WIKI);
    }

    public HttpApplicationLinkService(String setting) {
        addLinks(setting, TRACKER);
    }

    private void addLinks(String setting, ApplicationType type) {
        for (String entry : setting.split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) addLink(entry.substring(0, eq).trim(), entry.substring(0, eq).trim(), URI.create(entry.substring(eq + 1).trim()), type);
        }
    }

    public ReadOnlyApplicationLink addLink(String id, String name, URI url) {
        return addLink(id, name, url, TRACKER);
    }

    /** A link to a wiki. */
    public ReadOnlyApplicationLink addWikiLink(String id, String name, URI url) {
        return addLink(id, name, url, WIKI);
    }

    /** The name of the host's current user (null: anonymous), whom requests of the default authentication go as. */
    public void setUserSource(Supplier<String> users) {
        myUsers = users;
    }

    public boolean hasUserSource() {
        return myUsers != null;
    }

    /** The secret shared with the linked applications (null: no user impersonation, either way). */
    public void setSecret(String secret) {
        mySecret = secret;
    }

    /**
     * The user named by a request's {@value #IMPERSONATION_HEADER} header when it is signed with this host's secret
     * and at most five minutes old; else null.
     */
    public String verifiedUser(String header) {
        String[] parts = header == null ? new String[0] : header.split(";");
        if (mySecret == null || parts.length != 3) return null;
        try {
            long time = Long.parseLong(parts[1]);
            if (Math.abs(System.currentTimeMillis() - time) > SIGNATURE_TTL_MS) return null;
        } catch (NumberFormatException e) {
            return null;
        }
        byte[] expected = sign(mySecret, parts[0] + ";" + parts[1]).getBytes(StandardCharsets.UTF_8);
        return java.security.MessageDigest.isEqual(expected, parts[2].getBytes(StandardCharsets.UTF_8)) ? parts[0] : null;
    }

    private static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The header value that names the current user, or null when requests go with no credentials. */
    private String impersonation() {
        Supplier<String> users = myUsers;
        String user = users == null ? null : users.get();
        String secret = mySecret;
        if (user == null || secret == null) return null;
        String signed = user + ";" + System.currentTimeMillis();
        return signed + ";" + sign(secret, signed);
    }

    private ReadOnlyApplicationLink addLink(String id, String name, URI url, ApplicationType type) {
        Link link = new Link(new ApplicationId(id), name, url, type);
        myLinks.add(link);
        return link;
    }

    /** The removed link, or null. */
    public ReadOnlyApplicationLink removeLink(String id) {
        for (ReadOnlyApplicationLink link : myLinks) {
            if (link.getId().get().equals(id)) {
                myLinks.remove(link);
                return link;
            }
        }
        return null;
    }

    @Override
    public Iterable<ReadOnlyApplicationLink> getApplicationLinks() {
        return myLinks;
    }

    @Override
    public ReadOnlyApplicationLink getApplicationLink(ApplicationId id) {
        for (ReadOnlyApplicationLink link : myLinks) {
            if (link.getId().equals(id)) return link;
        }
        return null;
    }

    private class Link implements ReadOnlyApplicationLink, ApplicationLinkRequestFactory {
        private final ApplicationId myId;
        private final String myName;
        private final URI myUrl;
        private final ApplicationType myType;

        Link(ApplicationId id, String name, URI url, ApplicationType type) {
            myId = id;
            myName = name;
            myUrl = url;
            myType = type;
        }

        @Override
        public URI getDisplayUrl() {
            return myUrl;
        }

        @Override
        public URI getRpcUrl() {
            return myUrl;
        }

        @Override
        public ApplicationId getId() {
            return myId;
        }

        @Override
        public String getName() {
            return myName;
        }

        @Override
        public ApplicationType getType() {
            return myType;
        }

        @Override
        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
            return new ApplicationLinkRequestFactory() {
                @Override
                public URI getAuthorisationURI() {
                    return null;
                }

                @Override
                public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) {
                    ApplicationLinkRequest request = Link.this.createRequest(methodType, url);
                    String impersonation = impersonation();
                    return impersonation == null ? request : request.setHeader(IMPERSONATION_HEADER, impersonation);
                }
            };
        }

        @Override
        public ApplicationLinkRequestFactory createAuthenticatedRequestFactory(Class<? extends AuthenticationProvider> providerClass) {
            return this;
        }

        @Override
        public URI getAuthorisationURI() {
            return null;
        }

        @Override
        public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) {
            String base = myUrl.toString().replaceAll("/+$", "");
            return new HttpRequest(methodType, url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? url : base + (url.startsWith("/") ? "" : "/") + url);
        }

        @Override
        public String toString() {
            return "link " + myId + " to " + myUrl;
        }
    }

    private static class HttpRequest implements ApplicationLinkRequest {
        private final Request.MethodType myMethod;
        private final String myUrl;
        private final Map<String, String> myHeaders = new LinkedHashMap<>();
        private Object myEntity;
        private String myBody;

        HttpRequest(Request.MethodType method, String url) {
            myMethod = method;
            myUrl = url;
        }

        @Override
        public ApplicationLinkRequest setHeader(String name, String value) {
            myHeaders.put(name, value);
            return this;
        }

        @Override
        public ApplicationLinkRequest setEntity(Object entity) {
            myEntity = entity;
            return this;
        }

        @Override
        public ApplicationLinkRequest setRequestBody(String body) {
            myBody = body;
            return this;
        }

        @Override
        public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException {
            HttpResponse response;
            try {
                HttpURLConnection connection = (HttpURLConnection) URI.create(myUrl).toURL().openConnection();
                connection.setRequestMethod(myMethod.name());
                myHeaders.forEach(connection::setRequestProperty);
                if (myBody != null) {
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(myBody.getBytes(StandardCharsets.UTF_8));
                    }
                } else if (myEntity != null) {
                    if (!myHeaders.containsKey("Content-Type")) connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        MAPPER.writeValue(out, myEntity);
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] body = in == null ? new byte[0] : in.readAllBytes();
                response = new HttpResponse(status, connection.getResponseMessage(), body);
            } catch (IOException | IllegalArgumentException e) {
                throw new ResponseException(myMethod + " " + myUrl + " failed: " + e, e);
            }
            return response.getStatusCode() == 401 ? handler.credentialsRequired(response) : handler.handle(response);
        }
    }

    private static class HttpResponse implements Response {
        private final int myStatus;
        private final String myStatusText;
        private final byte[] myBody;

        HttpResponse(int status, String statusText, byte[] body) {
            myStatus = status;
            myStatusText = statusText;
            myBody = body;
        }

        @Override
        public int getStatusCode() {
            return myStatus;
        }

        @Override
        public String getStatusText() {
            return myStatusText;
        }

        @Override
        public boolean isSuccessful() {
            return myStatus >= 200 && myStatus < 300;
        }

        @Override
        public String getResponseBodyAsString() {
            return new String(myBody, StandardCharsets.UTF_8);
        }

        @Override
        public InputStream getResponseBodyAsStream() {
            return new ByteArrayInputStream(myBody);
        }

        @Override
        public <T> T getEntity(Class<T> entityClass) throws ResponseException {
            try {
                return MAPPER.readValue(myBody, entityClass);
            } catch (IOException e) {
                throw new ResponseException("Cannot read the answer as " + entityClass.getSimpleName() + ": " + e.getMessage(), e);
            }
        }
    }
}
