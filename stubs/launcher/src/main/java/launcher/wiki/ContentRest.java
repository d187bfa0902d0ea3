/* Stand-in for the wiki host (no registry serves it): its content REST (/rest/api/content) over the in-memory wiki. */
package launcher.wiki;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.ContentType;
import com.atlassian.confluence.core.service.NotAuthorizedException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import standin.wiki.InMemoryWiki;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * GET /rest/api/content/{id} (title, space, version, ancestors from the top, the child pages the user may
 * see, position among siblings), PUT /rest/api/content/{id} (a new title), POST /rest/api/content (a page, blank or with the
 * given storage body, at the top of a space or under the first ancestor), GET /rest/api/content/search?cql=&limit=
 * (the pages the user may see that match, see {@link Cql}; at most limit, 25 by default). Pages the user may not see
 * are not found; refusals are 403, bad input 400, each with a JSON "message".
 */
class ContentRest extends HttpServlet {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final InMemoryWiki myWiki;

    ContentRest(InMemoryWiki wiki) {
        myWiki = wiki;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if ("/search".equals(request.getPathInfo())) {
            search(request, response);
            return;
        }
        Page page = visiblePage(request, response);
        if (page != null) json(response, 200, describe(page));
    }

    @Override
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Page page = visiblePage(request, response);
        if (page == null) return;
        JsonNode body = MAPPER.readTree(request.getInputStream());
        // Only the title is read; Confluence also requires the next version number in the body and
        // refuses a stale one with 409.
        String title = body.path("title").asText("");
        if (title.isEmpty()) {
            json(response, 400, Map.of("message", "A page needs a title"));
            return;
        }
        try {
            myWiki.renamePage(page, title);
        } catch (NotAuthorizedException e) {
            json(response, 403, Map.of("message", e.getMessage()));
            return;
        } catch (IllegalArgumentException e) {
            json(response, 400, Map.of("message", e.getMessage()));
            return;
        }
        json(response, 200, describe(page));
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JsonNode body = MAPPER.readTree(request.getInputStream());
        List<Content> ancestors = new ArrayList<>();
        if (body.path("ancestors").path(0).has("id")) {
            ancestors.add(Content.builder(ContentType.PAGE, body.path("ancestors").path(0).path("id").asLong()).build());
        }
        // A storage body in the request is not passed on, so the page is always created blank;
        // Confluence stores the given body.
        Content content = Content.builder().type(ContentType.PAGE).title(body.path("title").asText(""))
            .space(body.path("space").path("key").asText("")).ancestors(ancestors).build();
        Content created;
        try {
            created = myWiki.create(content);
        } catch (NotAuthorizedException e) {
            json(response, 403, Map.of("message", e.getMessage()));
            return;
        } catch (IllegalArgumentException e) {
            json(response, 400, Map.of("message", e.getMessage()));
            return;
        }
        json(response, 200, describe(myWiki.getPage(created.getId().asLong())));
    }

    private void search(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Cql cql;
        int limit;
        try {
            cql = new Cql(String.valueOf(request.getParameter("cql")));
            limit = request.getParameter("limit") == null ? 25 : Integer.parseInt(request.getParameter("limit"));
        } catch (IllegalArgumentException e) {
            json(response, 400, Map.of("statusCode", 400, "message", e.getMessage()));
            return;
        }
        List<Page> pages = new ArrayList<>();
        for (Page page : myWiki.getAllPages()) {
            if (myWiki.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page) && cql.filter.test(page)) pages.add(page);
        }
        if (cql.order != null) pages.sort(cql.order);
        List<Object> results = new ArrayList<>();
        for (Page page : pages.subList(0, Math.max(0, Math.min(limit, pages.size())))) {
            results.add(Map.of("id", String.valueOf(page.getId()), "type", "page", "title", page.getTitle(), "space", Map.of("key", page.getSpace().getKey())));
        }
        json(response, 200, Map.of("results", results, "size", results.size(), "limit", limit));
    }

    private Page visiblePage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");
        Page page = null;
        try {
            page = myWiki.getPage(Long.parseLong(path));
        } catch (NumberFormatException e) {
            // not a page id
        }
        if (page == null || page.isDraft() || !myWiki.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page)) {
            json(response, 404, Map.of("message", "No content with id " + path));
            return null;
        }
        return page;
    }

    private Map<String, Object> describe(Page page) {
        synchronized (myWiki) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", String.valueOf(page.getId()));
            r.put("type", "page");
            r.put("title", page.getTitle());
            r.put("space", Map.of("key", page.getSpace().getKey()));
            // The version is always 1 here; Confluence returns the page's current version, which
            // grows with each edit.
            r.put("version", Map.of("number", 1));
            List<Object> ancestors = new ArrayList<>();
            for (Page p = page.getParent(); p != null; p = p.getParent()) ancestors.add(0, Map.of("id", String.valueOf(p.getId())));
            r.put("ancestors", ancestors);
            List<Object> children = new ArrayList<>();
            for (Page child : page.getChildren()) {
                if (myWiki.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, child))
                    children.add(Map.of("id", String.valueOf(child.getId()), "title", child.getTitle()));
            }
            r.put("children", Map.of("page", Map.of("results", children, "size", children.size())));
            r.put("extensions", Map.of("position", myWiki.getPosition(page)));
            return r;
        }
    }

    private static void json(HttpServletResponse response, int status, Object body) throws IOException {
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        MAPPER.writeValue(response.getOutputStream(), body);
    }
}
