/* Stand-in for the wiki host (no registry serves it): its pages, spaces, templates, blueprints, users and permissions, in memory. */
package standin.wiki;

import com.atlassian.confluence.api.model.Expansion;
import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.model.reference.Reference;
import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.content.service.space.SpaceLocator;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.core.service.NotAuthorizedException;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageMoveEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.plugins.createcontent.api.exceptions.BlueprintIllegalArgumentException;
import com.atlassian.confluence.plugins.createcontent.api.services.ContentBlueprintService;
import com.atlassian.confluence.plugins.createcontent.rest.entities.CreateBlueprintPageRestEntity;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserImpl;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.user.User;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The wiki's content and its permissions. A space permission (VIEWSPACE, EDITSPACE,
 * SETSPACEPERMISSIONS) is granted to user names ("" is the anonymous user); a page may be restricted
 * to some viewers, which also restricts its descendants. Changes fire the wiki's events.
 *
 * Seed (JSON): {"users":[{"name":"alice","password":"pw"}], "spaces":[{"key":"DEV","name":"Dev","VIEWSPACE":["alice",""],"EDITSPACE":["alice"]}],
 * "pages":[{"id":1,"space":"DEV","title":"Home","home":true,"parent":null,"viewers":["alice"]}],
 * "templates":[{"id":5,"space":"DEV","content":"..."}], "blueprints":[{"id":"bp","content":"..."}]}
 */
public class InMemoryWiki implements PageManager, SpaceManager, PermissionManager, PageService,
        com.atlassian.confluence.content.service.SpaceService, com.atlassian.confluence.api.service.content.SpaceService,
        com.atlassian.confluence.api.service.content.ContentService, com.atlassian.confluence.api.service.content.ContentBlueprintService,
        ContentBlueprintService, PageTemplateManager {
    private static final String ANONYMOUS = "";

    private final EventPublisher myEventPublisher;
    private final Map<String, ConfluenceUser> myUsers = new LinkedHashMap<>();
    private final Map<String, String> myPasswords = new HashMap<>();
    private final Map<String, Space> mySpaces = new LinkedHashMap<>();
    private final Map<String, List<Page>> myRootPages = new HashMap<>();
    private final Map<Long, Page> myPages = new LinkedHashMap<>();
    private final Map<String, Map<String, Set<String>>> mySpacePermissions = new HashMap<>();
    private final Map<Long, Set<String>> myViewRestrictions = new HashMap<>();
    private final Map<Long, PageTemplate> myTemplates = new HashMap<>();
    private final Map<String, String> myBlueprints = new HashMap<>();
    private final Map<String, LinkedHashSet<Long>> myRecentlyViewed = new HashMap<>();
    private long myNextId = 1;

    public InMemoryWiki(EventPublisher eventPublisher) {
        myEventPublisher = eventPublisher;
    }

    // ---- the seed

    public synchronized void load(InputStream seed) throws IOException {
        JsonNode root = new ObjectMapper().readTree(seed);
        for (JsonNode user : root.path("users")) {
            String name = user.isObject() ? user.path("name").asText() : user.asText();
            addUser(name);
            if (user.hasNonNull("password")) myPasswords.put(name, user.path("password").asText());
        }
        for (JsonNode s : root.path("spaces")) {
            Space space = addSpace(s.path("key").asText(), s.path("name").asText());
            for (String permission : new String[] {"VIEWSPACE", "EDITSPACE", "SETSPACEPERMISSIONS"}) {
                for (JsonNode user : s.path(permission)) grant(space.getKey(), permission, user.asText());
            }
        }
        for (JsonNode p : root.path("pages")) {
            Page parent = p.path("parent").isNumber() ? myPages.get(p.path("parent").asLong()) : null;
            Page page = addPage(p.path("id").asLong(), mySpaces.get(p.path("space").asText()), parent, p.path("title").asText(), p.path("body").asText(""));
            if (p.path("home").asBoolean()) page.getSpace().setHomePage(page);
            if (p.has("viewers")) {
                Set<String> viewers = new HashSet<>();
                for (JsonNode user : p.path("viewers")) viewers.add(user.asText());
                myViewRestrictions.put(page.getId(), viewers);
            }
        }
        for (JsonNode t : root.path("templates")) {
            Space space = t.hasNonNull("space") ? mySpaces.get(t.path("space").asText()) : null;
            myTemplates.put(t.path("id").asLong(), new PageTemplate(t.path("id").asLong(), t.path("content").asText(), space));
        }
        for (JsonNode b : root.path("blueprints")) myBlueprints.put(b.path("id").asText(), b.path("content").asText());
    }

    public synchronized ConfluenceUser addUser(String name) {
        return myUsers.computeIfAbsent(name, ConfluenceUserImpl::new);
    }

    /** The user whose name and password these are, or null. */
    public synchronized ConfluenceUser authenticate(String name, String password) {
        return password != null && password.equals(myPasswords.get(name)) ? myUsers.get(name) : null;
    }

    /** Null when there is no such user. */
    public synchronized ConfluenceUser getUser(String name) {
        return myUsers.get(name);
    }

    public synchronized Space addSpace(String key, String name) {
        Space space = new Space(myNextId++, key, name);
        mySpaces.put(key, space);
        myRootPages.put(key, new ArrayList<>());
        return space;
    }

    /** userName "" is the anonymous user. */
    public synchronized void grant(String spaceKey, String permission, String userName) {
        mySpacePermissions.computeIfAbsent(spaceKey, k -> new HashMap<>()).computeIfAbsent(permission, k -> new HashSet<>()).add(userName);
    }

    public synchronized Page addPage(long id, Space space, Page parent, String title, String body) {
        Page page = new Page();
        page.setId(id);
        page.setTitle(title);
        page.setBodyAsString(body);
        myPages.put(id, page);
        myNextId = Math.max(myNextId, id + 1);
        place(page, space, parent, siblings(space, parent).size());
        return page;
    }

    // ---- pages

    @Override
    public synchronized Page getPage(long id) {
        return myPages.get(id);
    }

    @Override
    public synchronized List<Page> getPages(Iterable<Long> ids) {
        List<Page> pages = new ArrayList<>();
        for (Long id : ids) {
            Page page = id == null ? null : myPages.get(id);
            if (page != null) pages.add(page);
        }
        return pages;
    }

    /** Every page (not drafts), in the order they were added. */
    public synchronized List<Page> getAllPages() {
        List<Page> pages = new ArrayList<>();
        for (Page page : myPages.values()) {
            if (!page.isDraft()) pages.add(page);
        }
        return pages;
    }

    /** The user has seen the page (the anonymous user's views are not kept). */
    public synchronized void pageViewed(ConfluenceUser user, Page page) {
        if (user == null) return;
        LinkedHashSet<Long> viewed = myRecentlyViewed.computeIfAbsent(user.getName(), k -> new LinkedHashSet<>());
        viewed.remove(page.getId());
        viewed.add(page.getId());
    }

    /** The pages the user has seen that are still there, the latest seen first. */
    public synchronized List<Page> getRecentlyViewed(ConfluenceUser user) {
        List<Page> pages = new ArrayList<>();
        for (Long id : user == null ? Set.<Long>of() : myRecentlyViewed.getOrDefault(user.getName(), new LinkedHashSet<>())) {
            Page page = myPages.get(id);
            if (page != null && !page.isDraft()) pages.add(0, page);
        }
        return pages;
    }

    @Override
    public void movePageBefore(Page page, Page refPage) {
        move(page, refPage.getSpace(), refPage.getParent(), refPage, 0);
    }

    @Override
    public void movePageAfter(Page page, Page refPage) {
        move(page, refPage.getSpace(), refPage.getParent(), refPage, 1);
    }

    @Override
    public void movePageAsChild(Page page, Page newParent) {
        move(page, newParent.getSpace(), newParent, null, 0);
    }

    @Override
    public void movePageToTopLevel(Page page, Space space) {
        move(page, space, null, null, 0);
    }

    private void move(Page page, Space space, Page parent, Page ref, int offset) {
        Space oldSpace = page.getSpace();
        Page oldParent = page.getParent();
        synchronized (this) {
            siblings(oldSpace, oldParent).remove(page);
            List<Page> siblings = siblings(space, parent);
            place(page, space, parent, ref == null ? siblings.size() : siblings.indexOf(ref) + offset);
        }
        myEventPublisher.publish(new PageMoveEvent(page, oldSpace, oldParent, parent));
    }

    /** The page's place among its siblings, from 0. */
    public synchronized int getPosition(Page page) {
        return siblings(page.getSpace(), page.getParent()).indexOf(page);
    }

    /** A new title, unique in the page's space; the current user must be able to edit the page. */
    public synchronized void renamePage(Page page, String title) {
        if (!hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page))
            throw new NotAuthorizedException("Not permitted to edit page " + page.getId());
        if (!title.equals(page.getTitle())) page.setTitle(checkTitle(page.getSpace(), title));
    }

    private List<Page> siblings(Space space, Page parent) {
        return parent != null ? parent.getChildren() : myRootPages.get(space.getKey());
    }

    private void place(Page page, Space space, Page parent, int index) {
        siblings(space, parent).add(index, page);
        page.setParent(parent);
        setSpace(page, space);
    }

    private static void setSpace(Page page, Space space) {
        page.setSpace(space);
        for (Page child : page.getChildren()) setSpace(child, space);
    }

    @Override
    public PageLocator getIdPageLocator(long pageId) {
        return () -> getPage(pageId);
    }

    @Override
    public synchronized Content create(Content content) {
        Space space = mySpaces.get(content.getSpaceKey());
        if (space == null) throw new IllegalArgumentException("No space with key " + content.getSpaceKey());
        if (!hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, space))
            throw new NotAuthorizedException("Not permitted to add pages to space " + space.getKey());
        Page parent = parentOf(content);
        Page page = addPage(myNextId, space, parent, checkTitle(space, content.getTitle()), content.getBody() == null ? "" : content.getBody().getValue());
        myEventPublisher.publish(new PageCreateEvent(page));
        return Content.builder(content.getType(), page.getId()).title(page.getTitle()).space(space.getKey()).build();
    }

    private Page parentOf(Content content) {
        if (content.getAncestors() == null || content.getAncestors().isEmpty()) return null;
        Page parent = myPages.get(content.getAncestors().get(0).getId().asLong());
        if (parent == null) throw new IllegalArgumentException("No parent page " + content.getAncestors().get(0).getId().asLong());
        return parent;
    }

    private String checkTitle(Space space, String title) {
        if (title == null || title.isEmpty()) throw new IllegalArgumentException("A page needs a title");
        for (Page page : myPages.values()) {
            if (!page.isDraft() && page.getSpace() == space && title.equals(page.getTitle()))
                throw new IllegalArgumentException("A page already exists with the title '" + title + "' in space " + space.getKey());
        }
        return title;
    }

    // ---- templates and blueprints

    @Override
    public synchronized PageTemplate getPageTemplate(long id) {
        return myTemplates.get(id);
    }

    @Override
    public synchronized ContentEntityObject createContentDraft(CreateBlueprintPageRestEntity entity, ConfluenceUser user) {
        String body = myBlueprints.get(entity.getContentBlueprintId());
        if (body == null) throw new BlueprintIllegalArgumentException("No blueprint with id " + entity.getContentBlueprintId());
        Space space = mySpaces.get(entity.getSpaceKey());
        if (space == null) throw new BlueprintIllegalArgumentException("No space with key " + entity.getSpaceKey());
        Page draft = new Page();
        draft.setId(myNextId++);
        draft.setDraft(true);
        draft.setSpace(space);
        draft.setBodyAsString(body);
        myPages.put(draft.getId(), draft);
        return draft;
    }

    @Override
    public Content publishInstance(Content content, Expansion... expansions) {
        Page page;
        synchronized (this) {
            page = myPages.get(content.getId().asLong());
            if (page == null || !page.isDraft()) throw new IllegalArgumentException("No draft " + content.getId().asLong());
            Space space = mySpaces.get(content.getSpaceKey());
            if (space == null) throw new IllegalArgumentException("No space with key " + content.getSpaceKey());
            if (!hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, space))
                throw new NotAuthorizedException("Not permitted to add pages to space " + space.getKey());
            Page parent = parentOf(content);
            page.setTitle(checkTitle(space, content.getTitle()));
            page.setDraft(false);
            place(page, space, parent, siblings(space, parent).size());
        }
        myEventPublisher.publish(new PageCreateEvent(page));
        return Content.builder(content.getType(), page.getId()).title(page.getTitle()).space(content.getSpaceKey()).build();
    }

    // ---- spaces

    @Override
    public synchronized Space getSpace(String spaceKey) {
        return mySpaces.get(spaceKey);
    }

    @Override
    public synchronized ListBuilder<Space> getSpaces(SpacesQuery query) {
        List<Space> spaces = new ArrayList<>();
        for (Space space : mySpaces.values()) {
            if (query.getPermissionType() == null || hasSpacePermission(query.getUser(), query.getPermissionType(), space)) spaces.add(space);
        }
        return new ListBuilder<Space>() {
            @Override
            public List<Space> getRange(int startIndex, int endIndex) {
                return new ArrayList<>(spaces.subList(Math.min(startIndex, spaces.size()), Math.min(endIndex, spaces.size())));
            }

            @Override
            public int getAvailableSize() {
                return spaces.size();
            }
        };
    }

    @Override
    public SpaceLocator getKeySpaceLocator(String spaceKey) {
        return () -> getSpace(spaceKey);
    }

    @Override
    public SpaceFinder find(Expansion... expansions) {
        // The expansions are ignored in this stub, and the home page is always given. Confluence
        // expands only the fields the expansions name.
        return new SpaceFinder() {
            private final List<String> myKeys = new ArrayList<>();

            @Override
            public SpaceFinder withKeys(String... keys) {
                myKeys.addAll(List.of(keys));
                return this;
            }

            @Override
            public com.atlassian.confluence.api.model.content.Space fetchOrNull() {
                synchronized (InMemoryWiki.this) {
                    for (Space space : mySpaces.values()) {
                        if ((myKeys.isEmpty() || myKeys.contains(space.getKey())) && hasSpacePermission(AuthenticatedUserThreadLocal.get(), "VIEWSPACE", space)) {
                            Page home = space.getHomePage();
                            Reference<Content> homeRef = home == null ? Reference.empty()
                                : Reference.to(Map.of(Content.IdProperties.id, ContentId.of(home.getId())));
                            return new com.atlassian.confluence.api.model.content.Space(space.getId(), space.getKey(), space.getName(), homeRef);
                        }
                    }
                    return null;
                }
            }
        };
    }

    // ---- permissions

    @Override
    public synchronized boolean hasPermission(User user, Permission permission, Object target) {
        // Any permission other than VIEW is checked as EDITSPACE, and any target that is neither a
        // space nor a page is refused. Confluence checks many more permission kinds and targets,
        // and administrators get no bypass here.
        if (target instanceof Space) {
            return hasSpacePermission(user, permission == Permission.VIEW ? "VIEWSPACE" : "EDITSPACE", (Space) target);
        }
        if (target instanceof Page) {
            Page page = (Page) target;
            if (page.isDeleted() || !hasSpacePermission(user, "VIEWSPACE", page.getSpace())) return false;
            // Only view restrictions are modelled. They apply from the page and from every
            // ancestor up to the root. Confluence also has edit restrictions, which this stub
            // never checks.
            for (Page p = page; p != null; p = p.getParent()) {
                Set<String> viewers = myViewRestrictions.get(p.getId());
                if (viewers != null && !viewers.contains(nameOf(user))) return false;
            }
            return permission == Permission.VIEW || hasSpacePermission(user, "EDITSPACE", page.getSpace());
        }
        return false;
    }

    @Override
    public <T> List<T> getPermittedEntities(User user, Permission permission, List<? extends T> entities) {
        List<T> permitted = new ArrayList<>();
        for (T entity : entities) {
            if (hasPermission(user, permission, entity)) permitted.add(entity);
        }
        return permitted;
    }

    private boolean hasSpacePermission(User user, String permission, Space space) {
        Set<String> users = mySpacePermissions.getOrDefault(space.getKey(), Map.of()).get(permission);
        return users != null && users.contains(nameOf(user));
    }

    private static String nameOf(User user) {
        return user == null ? ANONYMOUS : user.getName();
    }
}
