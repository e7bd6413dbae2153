/*
 * Drives the launcher window end to end: each test writes launcher.config, runs the launcher's
 * main, waits for its frame to show, then reaches its private Swing fields and methods by
 * reflection and works them on the event thread. Setup removes the game folder, the runtime folder
 * and the config, then links the machine's java at the embedded runtime's path, so a start finds
 * an embedded Java unless a test deletes runtime/. Served files come from temporary folders that
 * StubServers fills, through a JDK HttpServer on a free port. Results are checked by polling the
 * console pane's text and colours until a line appears or 20 seconds pass. Dialogs are answered by
 * finding the showing JOptionPane or JFileChooser in the window tree.
 */
package com.example.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.StubServers;

/** The launcher as its main builds it, under Xvfb, in Surefire's working folder target/work; servers on 127.0.0.1. */
class MinecraftLauncherTest {
    /**
     * A path of "" made absolute is the JVM's working folder; the in-process launcher reads
     * launcher.config and runtime/ from here, as the tests that write the config there show.
     */
    static final Path WORK = Path.of("").toAbsolutePath();
    /**
     * The game folder the launcher defaults to, beside the work folder: with no minecraft.path in
     * the config, minecraftPathField must hold exactly this path.
     */
    static final Path GAME = WORK.resolveSibling("minecraft");
    /**
     * Where the launcher finds its embedded Java; setup makes it a symbolic link to the running
     * JVM's java, so a launch can run it although the name ends in .exe.
     */
    static final Path JAVA = WORK.resolve("runtime/jre/bin/java.exe");
    static final Path MACHINE_JAVA = Path.of(System.getProperty("java.home"), "bin", "java");
    /**
     * Relative to the game folder; the download and file check tests compare its bytes with the
     * served copy.
     */
    static final String LAUNCHWRAPPER = "libraries/net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar";

    /**
     * Set lazily by launcher() and cleared after each test, so a second start within a test looks
     * up the new frame.
     */
    MinecraftLauncher launcher;
    /**
     * Set by serve and stopped after each test; each test here calls serve at most once.
     */
    HttpServer server;

    /**
     * Runs before every test so each start sees no config, no game folder and the linked Java;
     * runtime/ is deleted first because createSymbolicLink throws when the link already exists.
     */
    @BeforeEach
    void cleanWorkFolder() throws Exception {
        delete(GAME);
        delete(WORK.resolve("runtime"));
        Files.deleteIfExists(WORK.resolve("launcher.config"));
        // A leftover escaped.txt beside the game folder would make the path-escape checks fail,
        // since they assert it does not exist.
        Files.deleteIfExists(GAME.resolveSibling("escaped.txt"));
        Files.createDirectories(JAVA.getParent());
        Files.createSymbolicLink(JAVA, MACHINE_JAVA);
    }

    @AfterEach
    void closeLauncher() throws Exception {
        // dispose runs on the event thread and edt waits for it, so the next start cannot find
        // this frame still showing.
        if (launcher != null) edt(() -> { launcher.dispose(); return null; });
        launcher = null;
    }

    @AfterEach
    void stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    @Test
    void startReadsSavedSettingsAndFindsEmbeddedJava() throws Exception {
        // ram=2048 must show as the item "2": the combo lists gigabytes while the file keeps
        // megabytes, as 8 and 8192 in the next test also show.
        start("username=Alex\nram=2048\nserver.url=http://127.0.0.1:9/minecraft\n");
        assertEquals("Alex", text("usernameField"));
        assertEquals("2", this.<JComboBox<?>>field("ramComboBox").getSelectedItem());
        assertEquals("http://127.0.0.1:9/minecraft", text("serverUrlField"));
        assertEquals(GAME.toString(), text("minecraftPathField"));
        assertEquals(JAVA.toString(), text("javaPathField"));
    }

    @Test
    void settingsComeBackAtTheNextStart() throws Exception {
        // An empty config, so what is read after the restart can only come from what the launcher
        // saved.
        start("");
        edt(() -> {
            this.<JTextField>field("usernameField").setText("Alex");
            this.<JTextField>field("serverUrlField").setText("http://127.0.0.1:9/files");
            this.<AbstractButton>field("hideLauncherCheckBox").setSelected(false);
            return null;
        });
        // Choosing a RAM item saves it at once: 8 is in the file as 8192 before the launcher is
        // closed.
        select("ramComboBox", "8");
        assertEquals("8192", config("ram"));

        closeLauncher();
        // null keeps the config the first run wrote instead of overwriting it.
        start(null);
        assertEquals("Alex", text("usernameField"));
        assertEquals("8", this.<JComboBox<?>>field("ramComboBox").getSelectedItem());
        assertEquals("http://127.0.0.1:9/files", text("serverUrlField"));
        assertFalse(this.<AbstractButton>field("hideLauncherCheckBox").isSelected());
        // The Java path still comes from the embedded runtime, since runtime/ survives between the
        // two starts.
        assertEquals(JAVA.toString(), text("javaPathField"));
    }

    @Test
    void consoleShowsTheChosenLevelAndAboveInTheirColours() throws Exception {
        start("");
        // The item that lets DEBUG and every level above it through; each addLog call then runs on
        // the event thread through call.
        select("logLevelCombo", "Отладка");
        for (String level : List.of("DEBUG", "INFO", "WARNING", "ERROR")) call("addLog", level + " line", level(level));
        // Waiting for the last line is enough: the other three were added before it in the same
        // sequence of event-thread calls.
        await(() -> console().contains("ERROR line"));
        assertEquals(List.of(Color.GRAY, Color.GREEN, Color.YELLOW, Color.RED),
                List.of(colour("DEBUG line"), colour("INFO line"), colour("WARNING line"), colour("ERROR line")));

        // With the errors-only item the INFO line must be dropped; waiting for the ERROR line
        // added after it gives the absence check its meaning.
        select("logLevelCombo", "Ошибки");
        call("addLog", "hidden info", level("INFO"));
        call("addLog", "shown error", level("ERROR"));
        await(() -> console().contains("shown error"));
        assertFalse(console().contains("hidden info"));
    }

    @Test
    void advancedCheckboxShowsAndHidesTheSettings() throws Exception {
        start("");
        // The panel starts hidden and each click toggles it; visibility is read on the event
        // thread after click's queued doClick has run.
        JPanel panel = field("advancedPanel");
        assertFalse(edt(panel::isVisible));
        click("advancedSettingsCheckBox");
        assertTrue(edt(panel::isVisible));
        click("advancedSettingsCheckBox");
        assertFalse(edt(panel::isVisible));
    }

    @Test
    void chosenGameFolderIsSavedAndScanned(@TempDir Path folder) throws Exception {
        Files.createDirectories(folder.resolve("versions/1.7.10"));
        Files.createFile(folder.resolve("versions/1.7.10/1.7.10.jar"));
        start("");
        // The browse button opens a chooser; click returns while it stays open, and choose
        // approves the folder in it.
        click("browseMinecraftButton");
        choose(folder);
        assertEquals(folder.toString(), text("minecraftPathField"));
        assertEquals(folder.toString(), config("minecraft.path"));
        // The only version folder with its jar is listed and selected.
        assertEquals("1.7.10", this.<JComboBox<?>>field("versionComboBox").getSelectedItem());
        closeLauncher();
        start(null);
        // The restart with no new config shows the folder was saved, not just shown.
        assertEquals(folder.toString(), text("minecraftPathField"));
    }

    @Test
    void chosenJavaIsSaved(@TempDir Path folder) throws Exception {
        // An empty file is enough: only the path is checked and nothing runs it.
        Path java = Files.createFile(folder.resolve("java"));
        start("");
        click("browseJavaButton");
        choose(java);
        assertEquals(java.toString(), text("javaPathField"));
        assertEquals(java.toString(), config("java.path"));
        closeLauncher();
        // With runtime/ gone the embedded Java cannot be found, so the field can only hold the
        // saved choice.
        delete(WORK.resolve("runtime"));
        start(null);
        assertEquals(java.toString(), text("javaPathField"));
    }

    @Test
    void versionScanListsFoldersWithTheirJarAndLogsWhatIsMissing() throws Exception {
        // Two valid versions, each folder holding a jar of its own name, plus one folder without a
        // jar that the scan must leave out.
        for (String version : List.of("1.7.10", "1.12.2")) {
            Files.createDirectories(GAME.resolve("versions/" + version));
            Files.createFile(GAME.resolve("versions/" + version + "/" + version + ".jar"));
        }
        Files.createDirectories(GAME.resolve("versions/no-jar"));
        start("");
        JComboBox<?> versions = field("versionComboBox");
        // The two items are sorted here so the check holds whatever order the scan lists them in;
        // the selected index must be 1 either way.
        assertEquals(List.of("1.12.2", "1.7.10"), edt(() -> Stream.of(0, 1).map(versions::getItemAt).sorted().toList()));
        assertEquals(1, edt(versions::getSelectedIndex));

        // Each removal narrows the case, folders without jars, then an empty versions folder, then
        // none, and each case must log its own line.
        delete(GAME.resolve("versions/1.7.10"));
        delete(GAME.resolve("versions/1.12.2"));
        scanAndAwait("Нет валидных версий Minecraft!");
        delete(GAME.resolve("versions/no-jar"));
        scanAndAwait("Версии не найдены!");
        delete(GAME.resolve("versions"));
        scanAndAwait("Папка versions не найдена!");
    }

    @Test
    void downloadReplacesTheGameFolderAndRefusesEntriesOutsideIt(@TempDir Path site) throws Exception {
        StubServers.buildClient(site.toFile());
        Files.createDirectories(GAME);
        Files.writeString(GAME.resolve("old.txt"), "old");
        // The served tree lives under site/minecraft; the full download fetches
        // site/minecraft.zip, as the later overwrites of that file show.
        start("server.url=" + serve(site) + "/minecraft");
        click("downloadFullButton");
        // Confirms the question the download asks before it replaces the game folder.
        answer(JOptionPane.YES_OPTION);
        // Waits for the rescan after the download; old.txt gone shows the folder was replaced, not
        // merged.
        await(() -> console().contains("Найдено 2 версий Minecraft"));
        assertFalse(Files.exists(GAME.resolve("old.txt")));
        assertArrayEquals(Files.readAllBytes(site.resolve("minecraft/" + LAUNCHWRAPPER)), Files.readAllBytes(GAME.resolve(LAUNCHWRAPPER)));
        assertEquals(2, edt(this.<JComboBox<?>>field("versionComboBox")::getItemCount));

        // An archive that is not a zip must fail without touching the existing game folder, as the
        // library still present shows.
        Files.writeString(site.resolve("minecraft.zip"), "not a zip");
        click("downloadFullButton");
        answer(JOptionPane.YES_OPTION);
        await(() -> console().contains("Ошибка: "));
        assertTrue(Files.exists(GAME.resolve(LAUNCHWRAPPER)));

        // An entry whose name climbs out of the game folder must be refused by name, with nothing
        // written beside the folder.
        StubServers.zip(site.resolve("minecraft.zip"), "../escaped.txt", "outside".getBytes());
        click("downloadFullButton");
        answer(JOptionPane.YES_OPTION);
        await(() -> console().contains("Ошибка: Недопустимый путь в архиве: ../escaped.txt"));
        assertFalse(Files.exists(GAME.resolveSibling("escaped.txt")));
    }

    @Test
    void checkFilesFetchesMissingAndChangedFilesInsideTheGameFolder(@TempDir Path site) throws Exception {
        StubServers.buildClient(site.toFile());
        Path client = site.resolve("minecraft");
        // Start from a copy of the served tree, then make one file missing and one changed, so
        // exactly two downloads are due.
        copy(client, GAME);
        Files.delete(GAME.resolve("versions/1.12.2/1.12.2.jar"));
        Files.writeString(GAME.resolve(LAUNCHWRAPPER), "changed");
        Path manifest = client.resolve("manifest.json");
        // Puts first in the manifest an entry pointing outside the game folder, and serves a file
        // there, so only the launcher's refusal keeps it from being written.
        Files.writeString(manifest, Files.readString(manifest).replaceFirst("\\[", "[{\"path\":\"../escaped.txt\",\"hash\":\"0\"},"));
        Files.writeString(site.resolve("escaped.txt"), "outside");
        String url = serve(site) + "/minecraft";
        start("server.url=" + url);

        click("syncButton");
        await(() -> console().contains("Проверка файлов завершена!"));
        assertTrue(console().contains("Ошибка: ../escaped.txt - путь вне папки Minecraft"));
        assertFalse(Files.exists(GAME.resolveSibling("escaped.txt")));
        for (String file : List.of("versions/1.12.2/1.12.2.jar", LAUNCHWRAPPER)) {
            assertArrayEquals(Files.readAllBytes(client.resolve(file)), Files.readAllBytes(GAME.resolve(file)));
        }
        // Splitting on a marker and subtracting one counts its occurrences: two downloads, so
        // unchanged files were not fetched again, and one error, for the escaping entry.
        assertEquals(2, console().split("Скачан: ").length - 1);
        assertEquals(1, console().split("Ошибка").length - 1);

        // No manifest.json exists under this URL, so the stub server answers 404, which must be
        // logged in red.
        edt(() -> { this.<JTextField>field("serverUrlField").setText(url + "/missing"); return null; });
        click("syncButton");
        await(() -> console().contains("Ошибка загрузки манифеста: HTTP 404"));
        assertEquals(Color.RED, colour("Ошибка загрузки манифеста: HTTP 404"));
    }

    @Test
    void launchRunsTheChosenVersionWithItsMainClassAndShowsItsOutput(@TempDir Path site) throws Exception {
        StubServers.buildClient(site.toFile());
        copy(site.resolve("minecraft"), GAME);
        start("username=Alex\nram=1024\n");
        select("versionComboBox", "1.12.2");
        click("launchButton");
        await(() -> console().contains("Minecraft завершился с кодом: 0"));
        // -Xmx1024M comes from ram=1024; the asset index is matched with a trailing space so a
        // longer value would not pass.
        for (String line : List.of("Stand-in net.minecraft.client.main.Main", "-Xmx1024M", "--username Alex", "--assetIndex 1.12 ",
                "--versionType release", "Native: liblwjgl.so")) {
            assertTrue(console().contains(line), line);
        }
        // Only liblwjgl.so is extracted: the natives jar also holds META-INF/signature.so, which
        // must be left out.
        try (Stream<Path> natives = Files.list(GAME.resolve("versions/1.12.2/natives"))) {
            assertEquals(List.of("liblwjgl.so"), natives.map(p -> p.getFileName().toString()).toList());
        }

        // The next launch waits until the button is enabled again after the previous run.
        await(this.<AbstractButton>field("launchButton")::isEnabled);
        // The -forge version must start through the launch wrapper's main, with the tweak class
        // and its own version type.
        select("versionComboBox", "1.12.2-forge");
        click("launchButton");
        await(() -> console().contains("Stand-in net.minecraft.launchwrapper.Launch"));
        await(() -> console().contains("--tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker --versionType Forge"));

        await(this.<AbstractButton>field("launchButton")::isEnabled);
        // With the embedded runtime gone, the Java picked by hand must be used without any attempt
        // to download one.
        delete(WORK.resolve("runtime"));
        click("browseJavaButton");
        choose(MACHINE_JAVA);
        click("launchButton");
        await(() -> console().contains("Путь к Java: " + MACHINE_JAVA));
        assertFalse(console().contains("Загрузка встроенной Java"));
        await(this.<AbstractButton>field("launchButton")::isEnabled);

        // An unknown version passes through getAssetIndex unchanged; parseLogLevel reads the
        // bracketed level and maps WARN to WARNING.
        assertEquals("b1.7.3", call("getAssetIndex", "b1.7.3"));
        assertEquals(level("ERROR"), call("parseLogLevel", "[ERROR] failed"));
        assertEquals(level("WARNING"), call("parseLogLevel", "[WARN] slow"));
    }

    @Test
    void missingInputsGiveTheirMessageAndStartNothing() throws Exception {
        // An empty server.url, so the download's URL check fails too; the game folder is empty
        // after setup, so no version exists.
        start("server.url=\n");
        click("launchButton");
        // Each answer closes the message, and its text tells which check stopped the action.
        assertEquals("Введите имя игрока!", answer(JOptionPane.OK_OPTION));
        edt(() -> { this.<JTextField>field("usernameField").setText("Alex"); return null; });
        click("launchButton");
        assertEquals("Выберите версию!", answer(JOptionPane.OK_OPTION));
        click("downloadFullButton");
        assertEquals("Введите URL сервера в дополнительных настройках!", answer(JOptionPane.OK_OPTION));
        // Neither action may log its start line after a failed check.
        assertFalse(console().contains("Запуск Minecraft"));
        assertFalse(console().contains("Скачивание клиента"));
    }

    @Test
    void javaIsDownloadedWhenNoneIsFoundAndEntriesOutsideItAreRefused(@TempDir Path host) throws Exception {
        // Without runtime/ the launcher asks at start whether to download Java.
        delete(WORK.resolve("runtime"));
        Path zip = StubServers.buildJava(host.toFile());
        serve(host);
        int port = server.getAddress().getPort();
        // Sends every https URL to the local server under the same path, so JAVA_URL is fetched
        // from host; other protocols get null and keep their default handlers. The JVM accepts
        // this factory only once, so only one test can set it.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
        // The valid archive, kept so it can be put back after the escaping entry overwrites it.
        byte[] java = Files.readAllBytes(zip);

        // An entry that climbs out of its top folder; it must be refused, with nothing written in
        // runtime/.
        StubServers.zip(zip, "jre/../escaped.txt", "outside".getBytes());
        start("");
        answer(JOptionPane.YES_OPTION);
        await(() -> console().contains("Ошибка загрузки Java: Недопустимый путь в архиве: jre/../escaped.txt"));
        assertFalse(Files.exists(WORK.resolve("runtime/escaped.txt")));

        closeLauncher();
        Files.write(zip, java);
        // The restart makes the launcher ask again; the archive's top folder must end up as
        // runtime/jre, where the java.exe path is expected.
        start(null);
        answer(JOptionPane.YES_OPTION);
        await(() -> console().contains("Java 8 успешно установлена"));
        assertEquals(JAVA.toString(), text("javaPathField"));
        assertEquals(JAVA.toString(), config("java.path"));
    }

    void start(String config) throws Exception {
        // null leaves the config from the last start in place; the frame is found afterwards by
        // launcher().
        if (config != null) Files.writeString(WORK.resolve("launcher.config"), config);
        MinecraftLauncher.main(new String[0]);
    }

    String serve(Path root) throws IOException {
        // Port 0 lets the system pick a free port, read back for the base URL.
        server = StubServers.serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), root.toFile());
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The window main opened; it shows once a question at start is answered. */
    MinecraftLauncher launcher() throws Exception {
        if (launcher == null) {
            // Polls all frames for a showing launcher; a disposed frame from an earlier start is
            // not showing, so it is skipped.
            launcher = await(() -> Stream.of(Frame.getFrames()).filter(f -> f instanceof MinecraftLauncher && f.isShowing())
                    .map(MinecraftLauncher.class::cast).findFirst().orElse(null));
        }
        return launcher;
    }

    <T> T field(String name) throws Exception {
        // Only fields declared by MinecraftLauncher itself are found; the reference is read off
        // the event thread, and callers touch the component inside edt.
        Field field = MinecraftLauncher.class.getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) field.get(launcher());
        return value;
    }

    Object call(String name, Object... args) throws Exception {
        // Matches by name only, taking the first declared method of that name, so the arguments
        // must fit it; the call runs on the event thread.
        for (Method method : MinecraftLauncher.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return edt(() -> method.invoke(launcher(), args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object level(String name) throws Exception {
        // LogLevel is a nested enum reached by its binary name, and constants are matched by their
        // toString text.
        return Stream.of(Class.forName(MinecraftLauncher.class.getName() + "$LogLevel").getEnumConstants())
                .filter(level -> level.toString().equals(name)).findFirst().orElseThrow();
    }

    String text(String name) throws Exception {
        JTextField field = field(name);
        return edt(field::getText);
    }

    String console() throws Exception {
        StyledDocument document = this.<JTextPane>field("logPane").getStyledDocument();
        // The document reference is taken off the event thread, but its text is read on it.
        return edt(() -> document.getText(0, document.getLength()));
    }

    Color colour(String text) throws Exception {
        StyledDocument document = this.<JTextPane>field("logPane").getStyledDocument();
        // Uses the first occurrence of the text; the character element at that offset carries the
        // foreground set when the line was added.
        int at = console().indexOf(text);
        return edt(() -> StyleConstants.getForeground(document.getCharacterElement(at).getAttributes()));
    }

    void scanAndAwait(String line) throws Exception {
        call("scanMinecraftVersions");
        await(() -> console().contains(line));
    }

    String config(String key) throws IOException {
        Properties properties = new Properties();
        // Read afresh on every call, so it shows what the launcher has written to disk by then.
        try (Reader reader = Files.newBufferedReader(WORK.resolve("launcher.config"))) {
            properties.load(reader);
        }
        return properties.getProperty(key);
    }

    void select(String combo, String item) throws Exception {
        JComboBox<?> box = field(combo);
        // setSelectedItem fires the combo's listeners as a user's choice does, which is what saves
        // the RAM choice in the tests.
        edt(() -> { box.setSelectedItem(item); return null; });
    }

    /** Clicks as a user does; a dialog the click opens stays open to be answered. */
    void click(String button) throws Exception {
        AbstractButton target = field(button);
        // doClick is queued, not waited for, because a modal dialog it opens blocks until
        // answered; the empty edt call returns once the dialog's own event loop reaches it, so the
        // dialog is up by then.
        SwingUtilities.invokeLater(target::doClick);
        edt(() -> null);
    }

    /** Answers the open message or question with the given option and returns its message. */
    static String answer(int option) throws Exception {
        // Setting the value on the pane that JOptionPane's show methods built closes their dialog
        // and hands the option back to the caller.
        JOptionPane pane = await(() -> find(JOptionPane.class));
        edt(() -> { pane.setValue(option); return null; });
        return String.valueOf(pane.getMessage());
    }

    static void choose(Path file) throws Exception {
        JFileChooser chooser = await(() -> find(JFileChooser.class));
        // approveSelection ends the modal chooser as its approve button would, returning
        // APPROVE_OPTION to the code that showed it.
        edt(() -> { chooser.setSelectedFile(file.toFile()); chooser.approveSelection(); return null; });
    }

    static <T> T find(Class<T> type) {
        for (Window window : Window.getWindows()) {
            // Hidden windows are skipped, so a dialog already answered is not found again.
            T found = window.isShowing() ? find(window, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    static <T> T find(Component component, Class<T> type) {
        // Depth first, so the first match in component order is returned.
        if (type.isInstance(component)) return type.cast(component);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // invokeAndWait blocks until the task has run on the event thread and throws when called
        // from that thread; exceptions are carried back and rethrown so they fail the test instead
        // of being lost there.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /** Waits up to 20 s for a value that is neither null nor false. */
    static <T> T await(Callable<T> probe) throws Exception {
        // Polls every 50 ms; an exception from the probe ends the wait at once instead of being
        // retried.
        long end = System.currentTimeMillis() + 20000;
        for (;; Thread.sleep(50)) {
            T value = probe.call();
            // A Boolean counts only when true; any other non-null value is returned as the result.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out ");
        }
    }

    static void delete(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts children before their folders, so each folder is empty when
            // deleted; Files.walk does not follow links, so only the java.exe link goes, not the
            // machine's java.
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            // Walk order gives a folder before its contents, so the folder is copied first and
            // exists for them; Files.copy does not replace, so the target must not exist yet,
            // which setup's deletion of the game folder ensures.
            for (Path p : (Iterable<Path>) walk::iterator) Files.copy(p, to.resolve(from.relativize(p).toString()));
        }
    }
}
