/* Stand-in for the hosts' activity streams service (no registry serves it): the plainest stream endpoint. */
package launcher;

import com.atlassian.streams.api.ActivityRequest;
import com.atlassian.streams.api.StreamsEntry;
import com.atlassian.streams.api.StreamsFeed;
import com.atlassian.streams.api.UserProfile;
import com.atlassian.streams.api.common.Option;
import com.atlassian.streams.api.common.Pair;
import com.atlassian.streams.spi.StreamsActivityProvider;
import com.atlassian.streams.spi.StreamsFilterOption;
import com.atlassian.streams.spi.StreamsFilterOptionProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.w3c.dom.Element;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * {@code /plugins/servlet/streams}: asks every enabled {@code activity-streams-provider} module for its feed and
 * answers the entries as the providers return them (JSON: feed title; per entry id, date, authors, verb, rendered
 * title, summary and content). Request parameters: {@code maxResults} (default 10), {@code timeout} (ms, default
 * 10000), standard filters as {@code streams=KEY+OP+VALUE[+VALUE...]} and a provider's own filters under the
 * provider module's key, {@code KEY=FILTER+OP+VALUE...} (OP one of IS, NOT, BEFORE, AFTER, BETWEEN, ...).
 */
public class ActivityStreams extends HttpServlet {
    private final PluginSystem plugins;

    public ActivityStreams(PluginSystem plugins) {
        this.plugins = plugins;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode answer = mapper.createObjectNode();
        ArrayNode feeds = answer.putArray("feeds");
        try {
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module module : plugin.enabledModules("activity-streams-provider")) {
                    StreamsActivityProvider provider = (StreamsActivityProvider) plugin.moduleInstance(module.completeKey(),
                            () -> plugin.injector().create(plugin.loadClass(module.attr("class"))));
                    StreamsFeed feed = provider.getActivityFeed(request(request, module.attr("key"))).call();
                    ObjectNode out = feeds.addObject();
                    out.put("provider", module.completeKey());
                    out.put("title", feed.getTitle());
                    ArrayNode entries = out.putArray("entries");
                    for (StreamsEntry entry : feed.getEntries()) {
                        ObjectNode e = entries.addObject();
                        e.put("id", String.valueOf(entry.getId()));
                        e.put("postedDate", entry.getPostedDate() == null ? null : entry.getPostedDate().toString());
                        ArrayNode authors = e.putArray("authors");
                        for (UserProfile author : entry.getAuthors()) {
                            authors.add(author.getUsername());
                        }
                        e.put("verb", entry.getVerb() == null ? null : entry.getVerb().iri().toString());
                        StreamsEntry.Renderer renderer = entry.getRenderer();
                        e.put("title", String.valueOf(renderer.renderTitleAsHtml(entry)));
                        e.put("summary", text(renderer.renderSummaryAsHtml(entry)));
                        e.put("content", text(renderer.renderContentAsHtml(entry)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        // This stub answers JSON, unlike the hosts' own streams servlet, which serves an Atom
        // feed.
        response.setContentType("application/json;charset=UTF-8");
        mapper.writeValue(response.getWriter(), answer);
    }

    /**
     * {@code /rest/activity-stream/1.0/config}: the filters each provider offers its readers, from the provider
     * module's {@code <filter-option-provider class="..."/>} (JSON: per provider its module key and name, its options
     * with key, name, type, values and whether a reader may give it only once, and its activities as object type and
     * verb keys with a name). Made in the requesting user's call, as the providers list what that user may see.
     */
    public static class Config extends HttpServlet {
        private final PluginSystem plugins;

        public Config(PluginSystem plugins) {
            this.plugins = plugins;
        }

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode answer = mapper.createObjectNode();
            ArrayNode filters = answer.putArray("filters");
            for (LoadedPlugin plugin : plugins.enabledPlugins()) {
                for (PluginDescriptor.Module module : plugin.enabledModules("activity-streams-provider")) {
                    for (Element optionProvider : module.children("filter-option-provider")) {
                        String className = optionProvider.getAttribute("class");
                        StreamsFilterOptionProvider provider = (StreamsFilterOptionProvider) plugin.moduleInstance(
                                module.completeKey() + "/" + className, () -> plugin.injector().create(plugin.loadClass(className)));
                        ObjectNode out = filters.addObject();
                        out.put("key", module.attr("key"));
                        out.put("name", module.attr("name"));
                        ArrayNode options = out.putArray("options");
                        for (StreamsFilterOption option : provider.getFilterOptions()) {
                            ObjectNode o = options.addObject();
                            o.put("key", option.getKey());
                            o.put("name", option.getDisplayName());
                            o.put("type", option.getFilterType().name().toLowerCase());
                            o.put("unique", option.isUnique());
                            ObjectNode values = o.putObject("values");
                            for (Map.Entry<String, String> value : option.getValues().entrySet()) {
                                values.put(value.getKey(), value.getValue());
                            }
                        }
                        ArrayNode activities = out.putArray("activities");
                        for (StreamsFilterOptionProvider.ActivityOption activity : provider.getActivities()) {
                            ObjectNode a = activities.addObject();
                            a.put("key", activity.getType().key() + ":" + activity.getVerb().key());
                            a.put("name", activity.getDisplayName());
                        }
                    }
                }
            }
            response.setContentType("application/json;charset=UTF-8");
            mapper.writeValue(response.getWriter(), answer);
        }
    }

    private static String text(Option<?> html) {
        return html == null || !html.isDefined() ? null : String.valueOf(html.get());
    }

    private static ActivityRequest request(HttpServletRequest http, String providerKey) {
        Multimap<String, Pair<ActivityRequest.Operator, Iterable<String>>> standard = filters(http.getParameterValues("streams"));
        Multimap<String, Pair<ActivityRequest.Operator, Iterable<String>>> provider = filters(http.getParameterValues(providerKey));
        int maxResults = number(http.getParameter("maxResults"), 10);
        int timeout = number(http.getParameter("timeout"), 10000);
        return new ActivityRequest() {
            public int getMaxResults() { return maxResults; }
            public int getTimeout() { return timeout; }
            public Multimap<String, Pair<Operator, Iterable<String>>> getStandardFilters() { return standard; }
            public Multimap<String, Pair<Operator, Iterable<String>>> getProviderFilters() { return provider; }
        };
    }

    private static Multimap<String, Pair<ActivityRequest.Operator, Iterable<String>>> filters(String[] values) {
        Multimap<String, Pair<ActivityRequest.Operator, Iterable<String>>> filters = ArrayListMultimap.create();
        if (values == null) return filters;
        for (String value : values) {
            String[] parts = value.trim().split("\\s+");
            if (parts.length < 3) continue;
            List<String> args = Arrays.asList(parts).subList(2, parts.length);
            filters.put(parts[0], Pair.pair(ActivityRequest.Operator.valueOf(parts[1].toUpperCase()), args));
        }
        return filters;
    }

    private static int number(String text, int otherwise) {
        try {
            return text == null ? otherwise : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
