/* Stand-in for the hosts' plug-in runtime (no registry serves it): loads a plug-in's classes, its jakarta-built ones onto the host's javax APIs. */
package launcher;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

/**
 * The host serves javax servlets and javax.ws.rs REST. A class that a plug-in loads (its own or one of
 * the libraries it embeds) and that is built against the jakarta servlet, REST or inject APIs is loaded
 * here, with those names mapped onto their javax twins (the members the plug-ins use are the same);
 * other classes load as usual, from the plug-in's folder or jar after the host's class path.
 */
public class PluginClassLoader extends URLClassLoader {
    private static final String[][] MAPPED = {
        {"jakarta/servlet/", "javax/servlet/"},
        {"jakarta/ws/rs/", "javax/ws/rs/"},
        {"jakarta/inject/", "javax/inject/"},
    };

    public PluginClassLoader(URL location, ClassLoader parent) {
        super(new URL[]{location}, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes = ownBytes(name);
                // the classes nested in one top-level class reach each other's private members: one loader for all of them
                String top = name.contains("$") ? name.substring(0, name.indexOf('$')) : name;
                byte[] topBytes = top.equals(name) ? bytes : ownBytes(top);
                boolean mapped = bytes != null && (usesJakarta(bytes) || topBytes != null && usesJakarta(topBytes));
                // Classes that name a jakarta API are defined here before the parent is asked,
                // unlike URLClassLoader's parent-first order; all other classes keep that order.
                loaded = mapped ? defineMapped(name, bytes) : super.loadClass(name, false);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    private byte[] ownBytes(String name) {
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jakarta.") || name.startsWith("launcher.")) {
            return null;
        }
        URL url = getResource(name.replace('.', '/') + ".class");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean usesJakarta(byte[] bytes) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        for (String[] pair : MAPPED) {
            if (text.contains(pair[0])) {
                return true;
            }
        }
        return false;
    }

    private Class<?> defineMapped(String name, byte[] bytes) {
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(bytes).accept(new ClassRemapper(writer, new Remapper() {
            @Override
            public String map(String internalName) {
                for (String[] pair : MAPPED) {
                    if (internalName.startsWith(pair[0])) {
                        return pair[1] + internalName.substring(pair[0].length());
                    }
                }
                return internalName;
            }
        }), 0);
        byte[] mapped = writer.toByteArray();
        return defineClass(name, mapped, 0, mapped.length);
    }
}
