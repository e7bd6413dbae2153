/*
 * Stand-in for the launcher's file server and for the Java 8 release host behind JAVA_URL (see README).
 * Builds a client tree from the game stand-ins in stubs/net (minecraft/ with manifest.json, and minecraft.zip)
 * and a Java zip holding jdk8u422-b05-jre/bin/java.exe at JAVA_URL's path, then serves them on 127.0.0.1,
 * the Java host over HTTPS.
 * Usage: java -cp <stub classes>:<launcher jar> server.StubServers <folder> <http port> <keystore> <password>
 */
package server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    public static void main(String[] args) throws Exception {
        File files = new File(args[0], "files"), java = new File(args[0], "java");
        buildClient(files);
        buildJava(java);
        serve(HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0), files);

        char[] password = args[3].toCharArray();
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(new File(args[2]), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(https, java);
        System.out.println("Stand-ins: client on http://127.0.0.1:" + args[1] + "/minecraft, Java host on 127.0.0.1:443");
    }

    /** Serves the files under root at their paths; anything else is answered 404. */
    public static HttpServer serve(HttpServer server, File root) {
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath());
            if (file.isFile()) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /** site/minecraft: versions 1.12.2 and 1.12.2-forge, the launch wrapper, a natives jar and manifest.json;
     *  site/minecraft.zip: the same tree at the zip's root. */
    public static void buildClient(File site) throws Exception {
        Path client = new File(site, "minecraft").toPath();
        byte[] main = classBytes("net/minecraft/client/main/Main.class");
        zip(client.resolve("versions/1.12.2/1.12.2.jar"), "net/minecraft/client/main/Main.class", main);
        zip(client.resolve("versions/1.12.2-forge/1.12.2-forge.jar"), "net/minecraft/client/main/Main.class", main);
        zip(client.resolve("libraries/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar"),
                "net/minecraft/launchwrapper/Launch.class", classBytes("net/minecraft/launchwrapper/Launch.class"));
        // Unlike a real natives jar, it holds text placeholders rather than loadable libraries.
        zip(client.resolve("libraries/org/lwjgl/lwjgl/lwjgl-platform/2.9.4/lwjgl-platform-2.9.4-natives-linux.jar"),
                "liblwjgl.so", "placeholder native library".getBytes(),
                "META-INF/signature.so", "not a native library".getBytes());

        List<Path> paths;
        try (Stream<Path> walk = Files.walk(client)) {
            paths = walk.filter(p -> !p.equals(client)).sorted().collect(Collectors.toList());
        }
        List<String> manifest = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "minecraft.zip")))) {
            for (Path path : paths) {
                String name = client.relativize(path).toString().replace(File.separatorChar, '/');
                boolean directory = Files.isDirectory(path);
                zip.putNextEntry(new ZipEntry(directory ? name + "/" : name));
                if (!directory) Files.copy(path, zip);
                zip.closeEntry();
                manifest.add("{\"path\":\"" + name + "\",\"hash\":\"" + (directory ? "" : md5(path))
                        + "\",\"isDirectory\":" + directory + "}");
            }
        }
        Files.write(client.resolve("manifest.json"), ("{\"files\":[" + String.join(",", manifest) + "]}").getBytes());
    }

    /** A zip holding bin/java.exe under a top folder, as the release archive does, at the path of JAVA_URL under root; returns it. */
    public static Path buildJava(File root) throws Exception {
        Field javaUrl = Class.forName("com.example.launcher.MinecraftLauncher").getDeclaredField("JAVA_URL");
        javaUrl.setAccessible(true);
        Path file = new File(root, new URL((String) javaUrl.get(null)).getPath()).toPath();
        // The archive holds only a text placeholder named java.exe, not a runnable runtime like
        // the release archive.
        zip(file, "jdk8u422-b05-jre/bin/java.exe", "stand-in for the Windows java.exe of the Java 8 runtime".getBytes());
        return file;
    }

    /** Writes a zip of the given entries: name, content, name, content... */
    public static void zip(Path file, Object... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
    }

    private static byte[] classBytes(String name) throws IOException {
        try (InputStream in = StubServers.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private static String md5(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
