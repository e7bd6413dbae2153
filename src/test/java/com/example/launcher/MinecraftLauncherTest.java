package com.example.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The launcher as its main builds it, under Xvfb, in Surefire's working folder target/work. */
class MinecraftLauncherTest {
    static final Path WORK = Path.of("").toAbsolutePath();
    static final Path GAME = WORK.resolveSibling("minecraft");
    static final Path JAVA = WORK.resolve("runtime/jre/bin/java.exe");

    MinecraftLauncher launcher;

    @BeforeEach
    void cleanWorkFolder() throws Exception {
        delete(GAME);
        delete(WORK.resolve("runtime"));
        Files.deleteIfExists(WORK.resolve("launcher.config"));
        Files.createDirectories(JAVA.getParent());
        Files.createSymbolicLink(JAVA, Path.of(System.getProperty("java.home"), "bin", "java"));
    }

    @AfterEach
    void closeLauncher() throws Exception {
        if (launcher != null) edt(() -> { launcher.dispose(); return null; });
    }

    @Test
    void startReadsSavedSettingsAndFindsEmbeddedJava() throws Exception {
        start("username=Alex\nram=2048\nserver.url=http\\://127.0.0.1\\:9/minecraft\n");
        assertEquals("Alex", text("usernameField"));
        assertEquals("2", this.<JComboBox<?>>field("ramComboBox").getSelectedItem());
        assertEquals("http://127.0.0.1:9/minecraft", text("serverUrlField"));
        assertEquals(GAME.toString(), text("minecraftPathField"));
        assertEquals(JAVA.toString(), text("javaPathField"));
    }

    void start(String config) throws Exception {
        Files.writeString(WORK.resolve("launcher.config"), config);
        MinecraftLauncher.main(new String[0]);
        await(() -> (launcher = (MinecraftLauncher) Stream.of(Frame.getFrames())
                .filter(f -> f instanceof MinecraftLauncher && f.isShowing()).findFirst().orElse(null)) != null);
    }

    <T> T field(String name) throws Exception {
        Field field = MinecraftLauncher.class.getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) field.get(launcher);
        return value;
    }

    String text(String name) throws Exception {
        JTextField field = field(name);
        return edt(field::getText);
    }

    static <T> T edt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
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

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    static void delete(Path path) throws Exception {
        if (!Files.exists(path)) return;
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        }
    }
}
