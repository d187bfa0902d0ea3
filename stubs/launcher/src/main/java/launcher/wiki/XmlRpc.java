/* Stand-in for the wiki host (no registry serves it): its remote API over XML-RPC (/rpc/xmlrpc), the calls the plug-ins make. */
package launcher.wiki;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import standin.wiki.InMemoryWiki;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * confluence2.getPermissions(token, spaceKey): what the logged-in user may do in the space ("view", "modify").
 * The arguments are the call's values in order; an unknown method or space is an XML-RPC fault.
 */
class XmlRpc extends HttpServlet {
    private final InMemoryWiki myWiki;

    XmlRpc(InMemoryWiki wiki) {
        myWiki = wiki;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String method;
        List<String> args = new ArrayList<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document call = factory.newDocumentBuilder().parse(request.getInputStream());
            NodeList names = call.getElementsByTagName("methodName");
            method = names.getLength() == 0 ? "" : names.item(0).getTextContent().trim();
            NodeList values = call.getElementsByTagName("value");
            for (int i = 0; i < values.getLength(); i++) args.add(values.item(i).getTextContent().trim());
        } catch (Exception e) {
            answer(response, fault("java.lang.IllegalArgumentException: Not an XML-RPC call: " + e.getMessage()));
            return;
        }
        if (!"confluence2.getPermissions".equals(method)) {
            answer(response, fault("java.lang.NoSuchMethodException: No method " + method));
            return;
        }
        Space space = args.size() < 2 ? null : myWiki.getSpace(args.get(1));
        // This stub ignores the token argument and takes the user from the thread, whereas the
        // real remote API finds the user from the token that login gave.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        if (space == null || !myWiki.hasPermission(user, Permission.VIEW, space)) {
            answer(response, fault("com.atlassian.confluence.rpc.RemoteException: No space with key " + (args.size() < 2 ? "" : args.get(1))));
            return;
        }
        StringBuilder permissions = new StringBuilder("<value><string>view</string></value>");
        if (myWiki.hasPermission(user, Permission.EDIT, space)) permissions.append("<value><string>modify</string></value>");
        answer(response, "<params><param><value><array><data>" + permissions + "</data></array></value></param></params>");
    }

    private static String fault(String message) {
        return "<fault><value><struct><member><name>faultCode</name><value><int>0</int></value></member>"
            + "<member><name>faultString</name><value><string>" + escape(message) + "</string></value></member></struct></value></fault>";
    }

    private static void answer(HttpServletResponse response, String body) throws IOException {
        response.setContentType("text/xml;charset=UTF-8");
        response.getOutputStream().write(("<?xml version=\"1.0\"?><methodResponse>" + body + "</methodResponse>").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
