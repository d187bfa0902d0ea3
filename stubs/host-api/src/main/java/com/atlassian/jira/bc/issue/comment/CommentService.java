/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue.comment;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.comments.Comment;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

/** Comments of issues, made and removed after validation and permission checks. */
public interface CommentService {
    CommentCreateValidationResult validateCommentCreate(ApplicationUser user, CommentParameters parameters);

    Comment create(ApplicationUser user, CommentCreateValidationResult validationResult, boolean dispatchEvent);

    Comment getCommentById(ApplicationUser user, Long commentId, ErrorCollection errorCollection);

    boolean hasPermissionToDelete(JiraServiceContext context, Long commentId);

    void delete(JiraServiceContext context, Comment comment, boolean dispatchEvent);

    /** What a new comment says, on which issue, by whom. */
    class CommentParameters {
        private final Issue myIssue;
        private final ApplicationUser myAuthor;
        private final String myBody;

        private CommentParameters(Issue issue, ApplicationUser author, String body) {
            myIssue = issue;
            myAuthor = author;
            myBody = body;
        }

        public Issue getIssue() { return myIssue; }
        public ApplicationUser getAuthor() { return myAuthor; }
        public String getBody() { return myBody; }

        public static class CommentParametersBuilder {
            private Issue myIssue;
            private ApplicationUser myAuthor;
            private String myBody;

            public CommentParametersBuilder issue(Issue issue) { myIssue = issue; return this; }
            public CommentParametersBuilder author(ApplicationUser author) { myAuthor = author; return this; }
            public CommentParametersBuilder body(String body) { myBody = body; return this; }

            public CommentParameters build() {
                return new CommentParameters(myIssue, myAuthor, myBody);
            }
        }
    }

    /** The outcome of validating a new comment. */
    class CommentCreateValidationResult extends ServiceResultImpl {
        private final CommentParameters myParameters;

        public CommentCreateValidationResult(ErrorCollection errors, CommentParameters parameters) {
            super(errors);
            myParameters = parameters;
        }

    }
}
