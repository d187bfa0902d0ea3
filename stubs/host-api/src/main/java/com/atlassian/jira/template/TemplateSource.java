/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.template;

public interface TemplateSource {
    final class Fragment implements TemplateSource {
        private final String myContent;
        public Fragment(String content) { myContent = content; }
        public String getContent() { return myContent; }
    }
    final class File implements TemplateSource {
        private final String myPath;
        public File(String path) { myPath = path; }
        public String getPath() { return myPath; }
    }
}
