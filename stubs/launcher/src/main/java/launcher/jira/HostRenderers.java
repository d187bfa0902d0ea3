/* Stand-in for the issue-tracker host (no registry serves it): the text renderers of fields, plain and wiki markup. */
package launcher.jira;

import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.plugin.renderer.JiraRendererModuleDescriptor;

/** "jira-text-renderer": the text escaped, line breaks kept; "atlassian-wiki-renderer": also paragraphs (blank lines), *bold* and _italic_. */
final class HostRenderers implements RendererManager {
    @Override
    public JiraRendererPlugin getRendererForType(String rendererType) {
        if ("jira-text-renderer".equals(rendererType)) {
            return new Renderer(false);
        }
        if ("atlassian-wiki-renderer".equals(rendererType)) {
            return new Renderer(true);
        }
        return null;
    }

    private static final class Renderer implements JiraRendererPlugin {
        private final boolean wiki;

        Renderer(boolean wiki) {
            this.wiki = wiki;
        }

        @Override
        public String render(String value, IssueRenderContext context) {
            if (value == null) {
                return "";
            }
            String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            if (!wiki) {
                return text.replace("\n", "<br/>");
            }
            StringBuilder html = new StringBuilder();
            for (String paragraph : text.trim().split("\\n\\s*\\n")) {
                String p = paragraph.replaceAll("(?<![\\w*])\\*(\\S(?:.*?\\S)?)\\*(?![\\w*])", "<b>$1</b>")
                    .replaceAll("(?<![\\w_])_(\\S(?:.*?\\S)?)_(?![\\w_])", "<em>$1</em>");
                html.append("<p>").append(p.replace("\n", "<br/>")).append("</p>");
            }
            return html.toString();
        }

        @Override
        public JiraRendererModuleDescriptor getDescriptor() {
            // No module descriptor here. The host's renderers are plug-in modules and give theirs.
            return null;
        }
    }
}
