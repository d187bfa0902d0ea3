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

/**
 * The links of this host to issue trackers, from the setting "applinks" ("id=url,id2=url2"), and to
 * wikis, from the setting "applinks.wiki", or added by a test. Requests go over HTTP with no credentials; a 401 answer goes to the handler's
 * credentialsRequired.
 */
public class HttpApplicationLinkService implements ReadOnlyApplicationLinkService {
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private static final ApplicationType TRACKER = new JiraApplicationType() { };
    private static final ApplicationType WIKI = new ConfluenceApplicationType() { };

    private final List<ReadOnlyApplicationLink> myLinks = new CopyOnWriteArrayList<>();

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

    private static class Link implements ReadOnlyApplicationLink, ApplicationLinkRequestFactory {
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
            return this;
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
