/*
 * Serves an attachment's content over HTTP GET, converting supported PSD files to PNG as they are
 * requested. The request path must look like /<id>/<name>; the attachment is loaded by id, and the
 * current user needs browse permission on its issue before the file is opened. Path, lookup and
 * permission failures become a 400 response, a 404 response, or a security page or login redirect.
 * Supported PSD files are decoded, re-encoded as PNG in memory and streamed with a PNG content
 * type; other files are streamed as stored, with their recorded MIME type, length and a private
 * long-lived cache header.
 */
package com.almworks.jira.psdpreview;

import com.atlassian.core.util.thumbnail.Thumbnail;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.AttachmentNotFoundException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.issue.AttachmentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.AttachmentUtils;
import com.atlassian.jira.util.http.JiraHttpUtils;
import com.atlassian.jira.web.servlet.HttpResponseHeaders;
import com.atlassian.jira.web.servlet.InvalidAttachmentPathException;
import com.atlassian.jira.web.servlet.MimeSniffingKit;
import com.atlassian.seraph.util.RedirectUtils;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * A servlet to render PSD content.
 */
public class PreviewServlet extends HttpServlet {

    private final AttachmentManager attachmentManager;

    private final JiraAuthenticationContext jiraAuthenticationContext;

    private final PermissionManager permissionManager;
    /**
     * Looked up from the component accessor instead of being passed in; sets the download headers
     * in both response branches.
     */
    private final MimeSniffingKit mimeSniffingKit;
    private final PsdThumbnailCreator psdThumbnailCreator;

    public PreviewServlet(AttachmentManager attachmentManager, JiraAuthenticationContext jiraAuthenticationContext, PermissionManager permissionManager,
                          PsdThumbnailCreator psdThumbnailCreator) {
        this.attachmentManager = attachmentManager;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.permissionManager = permissionManager;
        this.mimeSniffingKit = ComponentAccessor.getComponent(MimeSniffingKit.class);
        this.psdThumbnailCreator = psdThumbnailCreator;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Attachment attachment;
        File attachmentFile;
        try {
            // Path validation runs before the lookup, and the permission check runs inside
            // getAttachmentFile, so no file is opened for a rejected request.
            attachment = getAttachment(attachmentPath(request));
            attachmentFile = getAttachmentFile(attachment);
        } catch (InvalidAttachmentPathException e) {
            response.sendError(400, "Invalid attachment path");
            return;
        } catch (AttachmentNotFoundException nfe) {
            send404(request, response);
            return;
        } catch (PermissionException e) {
            redirectForSecurityBreach(request, response);
            return;
        }

        // Taken once before choosing the branch; both branches write to it.
        OutputStream out = response.getOutputStream();
        // The check reopens the file to read its header, so a PSD in an unsupported color mode, or
        // one whose header fails to parse, is served by the plain download branch.
        if (this.psdThumbnailCreator.isPsdFileAndSupported(attachment)) {
            InputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(attachmentFile));
                // The whole decoded image and its PNG bytes are held in memory before any byte is
                // written to the response.
                BufferedImage original = new PsdImage(in).getImage();
                ByteArrayOutputStream temporaryStream = new ByteArrayOutputStream();
                ImageIO.write(original, "png", temporaryStream);
                BufferedInputStream resultStream = new BufferedInputStream(new ByteArrayInputStream(temporaryStream.toByteArray()));
                String pngMimeType = Thumbnail.MimeType.PNG.toString();
                response.setContentType(pngMimeType);
                // Headers use the stored file's name, whereas the plain branch uses the
                // attachment's filename.
                this.mimeSniffingKit.setAttachmentResponseHeaders(attachmentFile.getName(), pngMimeType, response);
                IOUtils.copy(resultStream, out);
                out.flush();
            } catch (FileNotFoundException e) {
                send404(request, response);
                return;
            } catch (IOException e) {
                // An I/O failure ends the request without a further response; the finally block
                // still closes both streams.
                return;
            } finally {
                if (in != null) {
                    in.close();
                }
                out.close();
            }
        } else {
            response.setContentType(attachment.getMimetype());
            response.setContentLength(attachment.getFilesize().intValue());
            InputStream in;
            try {
                in = new FileInputStream(attachmentFile);
            } catch (FileNotFoundException e) {
                send404(request, response);
                return;
            }
            try {
                response.setContentType(attachment.getMimetype());
                response.setContentLength(attachment.getFilesize().intValue());
                this.mimeSniffingKit.setAttachmentResponseHeaders(attachment.getFilename(), attachment.getMimetype(), response);
                // Only the plain branch marks the response as privately cacheable; the PNG branch
                // sets no cache header.
                HttpResponseHeaders.cachePrivatelyForAboutOneYear(response);
                IOUtils.copy(in, out);
                out.flush();
            } catch (IOException e) {
                return;
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * The message includes the raw path info of the request.
     */
    private void send404(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(404, String.format("Attachment %s was not found", request.getPathInfo()));
    }

    /**
     * Logged-in users without permission are forwarded to the security-breach page with no-cache
     * headers; anonymous users are redirected to the login URL.
     */
    private void redirectForSecurityBreach(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (getUser() != null) {
            RequestDispatcher rd = request.getRequestDispatcher("/secure/views/securitybreach.jsp");
            JiraHttpUtils.setNoCacheHeaders(response);
            rd.forward(request, response);
        } else {
            response.sendRedirect(RedirectUtils.getLoginUrl(request));
        }
    }

    /**
     * Throws before resolving the file, so callers never get a File for an attachment the user
     * cannot browse.
     */
    protected File getAttachmentFile(Attachment attachment) throws DataAccessException, PermissionException {
        if (!hasPermissionToViewAttachment(getUser(), attachment)) {
            throw new PermissionException("You do not have permissions to view this issue");
        }
        return AttachmentUtils.getAttachmentFile(attachment);
    }

    /**
     * Takes the id between the leading slash and the second slash: for "/123/plan.psd", x is 4 and
     * idStr is "123". A non-numeric id, or another slash as in "/123/a/b", is reported as not
     * found. Relies on attachmentPath having ensured that the second slash exists.
     */
    protected Attachment getAttachment(String query) {
        int x = query.indexOf('/', 1);
        String idStr = query.substring(1, x);
        long id;

        try {
            id = Long.parseLong(idStr);
        } catch (NumberFormatException e) {
            throw new AttachmentNotFoundException(idStr);
        }
        if (query.indexOf('/', x + 1) != -1) {
            throw new AttachmentNotFoundException(idStr);
        }
        return attachmentManager.getAttachment(id);
    }

    protected final String attachmentPath(HttpServletRequest request) {
        String pi = request.getPathInfo();
        // Rejects a null path, a bare "/" and any path with no slash after its first character.
        if ((pi == null) || (pi.length() == 1) || (pi.indexOf('/', 1) == -1)) {
            throw new InvalidAttachmentPathException();
        } else {
            return pi;
        }
    }

    protected final ApplicationUser getUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    /**
     * Needs the browse-projects permission on the attachment's issue; a null user from getUser is
     * passed to the permission manager unchanged.
     */
    protected boolean hasPermissionToViewAttachment(ApplicationUser user, Attachment attachment) throws DataAccessException {
        Issue issue = attachment.getIssueObject();
        return permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue, user);
    }
}
