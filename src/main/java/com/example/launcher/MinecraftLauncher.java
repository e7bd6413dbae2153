/*
 * Runs a Swing window that prepares and starts a Java-based game client from a local game folder.
 * Settings live in a properties file in the working directory: loadConfig fills the fields before
 * any widget exists, and saveConfig writes the current widget state back. A Java runtime is found,
 * or downloaded into runtime/jre. The client can be fetched whole as a zip, or checked file by
 * file against a server manifest of MD5 hashes. Launching builds a command line from the version
 * jar, the libraries folder and freshly unpacked native files. Downloads, unpacking and the game
 * process run on plain background threads, and their log lines reach the console through addLog.
 */
package com.example.launcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Keeps all widgets, paths and flags in one frame. minecraftPath and javaPath are read and written
 * by the event thread, the download workers and the launch worker alike.
 */
public class MinecraftLauncher extends JFrame {
    private JTextField usernameField;
    private JComboBox<String> ramComboBox;
    private JComboBox<String> versionComboBox;
    private JProgressBar progressBar;
    private JTextPane logPane;
    private JButton launchButton;
    private JLabel statusLabel;

    private JTextField minecraftPathField;
    private JTextField javaPathField;
    private JButton browseMinecraftButton;
    private JButton browseJavaButton;
    private JCheckBox advancedSettingsCheckBox;
    private JTextField serverUrlField;
    private JButton downloadFullButton;
    private JButton syncButton;
    private JComboBox<String> logLevelCombo;
    private JCheckBox hideLauncherCheckBox;
    private JPanel advancedPanel;
    private JPanel ramPanel;
    /**
     * Used only once, to set the starting state of hideLauncherCheckBox; launchGame reads the
     * checkbox itself, not this flag.
     */
    private boolean hideLauncher = true;

    /**
     * Both paths are non-null after loadConfig, which assigns them in every branch. An empty
     * string means no path has been chosen yet.
     */
    private String minecraftPath;
    private String javaPath;
    /**
     * A relative name, so the file is read and written in the process working directory rather
     * than beside the jar.
     */
    private static final String CONFIG_FILE = "launcher.config";
    private static final String DEFAULT_SERVER_URL = "http://brightvale.example/minecraft";
    /**
     * Copied into serverUrlField when initUI builds it. From then on, the field text is the value
     * that gets saved.
     */
    private String initialServerUrl;
    /**
     * Memory in megabytes as text. initUI maps it to a combo index, so "6144" selects the "6"
     * entry.
     */
    private String savedRam = "4096";

    private static final String JAVA_URL = "https://github.com/adoptium/temurin8-binaries/releases/download/jdk8u422-b05/OpenJDK8U-jre_x64_windows_hotspot_8u422b05.zip";
    /**
     * Relative to the working directory. The zip exists only between the download and the end of
     * unpacking in downloadJava.
     */
    private static final String JAVA_ZIP = "runtime/jre.zip";
    private static final String JAVA_DIR = "runtime/jre";
    /**
     * Set by downloadJava and cleared in its worker's finally block, so getJavaPath does not start
     * a second download while one is running.
     */
    private boolean javaDownloadInProgress = false;

    /**
     * Declared from lowest to highest. addLog compares ordinals, so reordering these constants
     * changes which messages are dropped.
     */
    private enum LogLevel { DEBUG, INFO, WARNING, ERROR }
    private LogLevel currentLogLevel = LogLevel.INFO;

    public MinecraftLauncher() {
        setTitle("Brightvale MC Лаунчер");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(950, 700);
        setLocationRelativeTo(null);

        // loadConfig must come first, because createDirectories tests minecraftPath and initUI
        // copies the loaded paths, URL and RAM into new widgets.
        loadConfig();
        createDirectories();
        initUI();

        // Scanning fills versionComboBox, so it can only run after initUI. An empty path leaves
        // the version list empty.
        if (!minecraftPath.isEmpty()) {
            scanMinecraftVersions();
        }

        // Runs last because it writes to javaPathField and logPane and may show a dialog owned by
        // this frame.
        findJava8();
    }

    /**
     * Reads paths, server URL, hide flag and RAM. The username key is read later by
     * loadSavedUsername, once its text field exists.
     */
    private void loadConfig() {
        Properties props = new Properties();
        File configFile = new File(CONFIG_FILE);
        String savedServerUrl = DEFAULT_SERVER_URL;

        if (configFile.exists()) {
            try (FileInputStream in = new FileInputStream(configFile)) {
                props.load(in);
                minecraftPath = props.getProperty("minecraft.path", "");
                javaPath = props.getProperty("java.path", "");
                savedServerUrl = props.getProperty("server.url", DEFAULT_SERVER_URL);
                // parseBoolean accepts only "true" in any letter case; any other text, such as
                // "yes", gives false.
                hideLauncher = Boolean.parseBoolean(props.getProperty("hide.launcher", "true"));

                savedRam = props.getProperty("ram", "4096");

            } catch (IOException e) {
                // On a read failure only the paths are reset. savedRam keeps "4096" and the server
                // URL stays at the default.
                minecraftPath = "";
                javaPath = "";
            }
        } else {
            minecraftPath = "";
            javaPath = "";
            savedRam = "4096";
        }
        // Always assigned here, whether the value came from the file or the default.
        initialServerUrl = savedServerUrl;
    }

    /**
     * Rewrites the whole file from the current state on every call. Keys whose widgets are still
     * null, as happens during construction, are not written at all.
     */
    private void saveConfig() {
        Properties props = new Properties();
        props.setProperty("minecraft.path", minecraftPath);
        props.setProperty("java.path", javaPath);
        if (serverUrlField != null) {
            props.setProperty("server.url", serverUrlField.getText());
        }
        if (usernameField != null) {
            props.setProperty("username", usernameField.getText().trim());
        }
        if (hideLauncherCheckBox != null) {
            props.setProperty("hide.launcher", String.valueOf(hideLauncherCheckBox.isSelected()));
        }
        if (ramComboBox != null) {
            // The combo holds gigabytes as text. For example, "6" becomes 6144, and any
            // unrecognised value keeps 4096.
            String selected = (String) ramComboBox.getSelectedItem();
            int mb = 4096;
            if ("1".equals(selected)) mb = 1024;
            else if ("2".equals(selected)) mb = 2048;
            else if ("4".equals(selected)) mb = 4096;
            else if ("6".equals(selected)) mb = 6144;
            else if ("8".equals(selected)) mb = 8192;
            props.setProperty("ram", String.valueOf(mb));
        }
        try (FileOutputStream out = new FileOutputStream(CONFIG_FILE)) {
            props.store(out, "Launcher Configuration");
        } catch (IOException e) {
            // A failed write only prints a stack trace; the in-memory values are unchanged and
            // will be written on the next save.
            e.printStackTrace();
        }
    }

    /**
     * Resolves the Java executable for a launch. The bundled runtime under JAVA_DIR always wins
     * over a configured path.
     */
    private String getJavaPath() {
        // Путь к встроенной Java относительно рабочей папки
        File jreHome = new File(JAVA_DIR);
        File javaExe = new File(jreHome, "bin/java.exe");

        if (javaExe.exists()) {
            // Если javaPath отличается от встроенной Java - обновляем
            if (!javaExe.getAbsolutePath().equals(javaPath)) {
                javaPath = javaExe.getAbsolutePath();
                javaPathField.setText(javaPath);
                saveConfig();
                addLog("Путь к Java обновлён: " + javaPath, LogLevel.INFO);
            }
            return javaExe.getAbsolutePath();
        }

        // A download starts only when none is running and the configured path is empty or points
        // at a missing file.
        if (!javaDownloadInProgress && (javaPath == null || javaPath.isEmpty() || !new File(javaPath).exists())) {
            // Java не найдена - качаем через downloadJava(), который сам обновит путь
            downloadJava();
        }
        // downloadJava is asynchronous, so right after starting it this usually returns "". The
        // caller then shows a wait message instead of launching.
        return javaPath != null && !javaPath.isEmpty() && new File(javaPath).exists() ? javaPath : "";
    }

    /**
     * Called on the event thread. It sets the flag and the busy UI at once, then downloads,
     * unpacks and deletes the zip on a worker thread.
     */
    private void downloadJava() {
        javaDownloadInProgress = true;
        addLog("Загрузка встроенной Java 8...", LogLevel.INFO);
        statusLabel.setText("Загрузка Java 8...");
        progressBar.setIndeterminate(true);

        new Thread(() -> {
            try {
                File jreZip = new File(JAVA_ZIP);
                // JAVA_ZIP has a parent folder, so getParentFile is not null here; mkdirs creates
                // runtime/ if needed.
                jreZip.getParentFile().mkdirs();

                URL url = new URL(JAVA_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Ten-second limits apply to connecting and to each read. A stalled read throws
                // into the catch block below.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                // The value is -1 when the server sends no length; then no percentage is computed
                // during the copy.
                int contentLength = conn.getContentLength();

                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(jreZip)) {

                    byte[] buffer = new byte[8192];
                    long totalRead = 0;
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        totalRead += len;
                        if (contentLength > 0) {
                            // The product is taken in long arithmetic because, for example,
                            // 40,000,000 bytes times 100 exceeds the int range. With 20,000,000 of
                            // 80,000,000 bytes read, the result is 25.
                            int percent = (int) ((totalRead * 100) / contentLength);
                            SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
                        }
                    }
                }

                // Распаковываем
                addLog("Распаковка Java...", LogLevel.INFO);
                try (ZipInputStream zis = new ZipInputStream(new FileInputStream(jreZip))) {
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {
                        // Файлы архива лежат в его верхней папке - распаковываем их прямо в JAVA_DIR
                        File outFile = new File(JAVA_DIR, entry.getName().substring(entry.getName().indexOf('/') + 1));
                        // Checked before anything is created, so an entry whose canonical path
                        // leaves JAVA_DIR, such as "top/../../x", aborts the whole unpack through
                        // the catch below.
                        if (!isInsideDirectory(new File(JAVA_DIR), outFile)) {
                            throw new IOException("Недопустимый путь в архиве: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            outFile.mkdirs();
                        } else {
                            outFile.getParentFile().mkdirs();
                            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                                byte[] buffer = new byte[8192];
                                int len;
                                while ((len = zis.read(buffer)) != -1) {
                                    fos.write(buffer, 0, len);
                                }
                            }
                        }
                        // Ends the current entry so the next getNextEntry call starts cleanly,
                        // including after directory entries that had no data read.
                        zis.closeEntry();
                    }
                }

                // Runs only after a complete unpack. If any step threw, the zip stays on disk.
                jreZip.delete();

                // Обновляем путь к Java после скачивания
                File javaExe = new File(JAVA_DIR, "bin/java.exe");
                // The existence check and the widget updates are queued on the event thread. An
                // archive without bin/java.exe reaches the error branch.
                SwingUtilities.invokeLater(() -> {
                    if (javaExe.exists()) {
                        javaPath = javaExe.getAbsolutePath();
                        javaPathField.setText(javaPath);
                        saveConfig();
                        addLog("✅ Java 8 успешно установлена! Путь: " + javaPath, LogLevel.INFO);
                        statusLabel.setText("Java 8 готова");
                    } else {
                        addLog("❌ Ошибка: Java не найдена после распаковки!", LogLevel.ERROR);
                        statusLabel.setText("Ошибка установки Java");
                    }

                    progressBar.setIndeterminate(false);
                    // The bar is set to 100 in both branches, so a failed install also shows a
                    // full bar.
                    progressBar.setValue(100);
                });

            } catch (Exception e) {
                // addLog queues its own UI work, but the status label is updated here from the
                // worker, so it goes through invokeLater.
                addLog("❌ Ошибка загрузки Java: " + e.getMessage(), LogLevel.ERROR);
                SwingUtilities.invokeLater(() -> statusLabel.setText("Ошибка загрузки Java"));
            } finally {
                // Cleared on success and on failure, so a later getJavaPath call can try the
                // download again.
                javaDownloadInProgress = false;
            }
        }).start();
    }

    /**
     * Searches in order: bundled runtime, configured path, fixed install locations, then
     * JAVA_HOME. The first file that exists wins and is saved to the config.
     */
    private void findJava8() {
        File embeddedJava = new File(JAVA_DIR, "bin/java.exe");
        if (embeddedJava.exists()) {
            javaPath = embeddedJava.getAbsolutePath();
            javaPathField.setText(javaPath);
            saveConfig();
            addLog("Используется встроенная Java 8", LogLevel.INFO);
            return;
        }

        // javaPath comes first, so a previously chosen executable beats every fixed location.
        String[] possiblePaths = {
                javaPath,
                "C:\\Program Files\\Java\\jre1.8.0_481\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_471\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_461\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_451\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_441\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_431\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_421\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_411\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_401\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_391\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_381\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_371\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_361\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_351\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_341\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_331\\bin\\java.exe",
                "C:\\Program Files\\Java\\jre1.8.0_321\\bin\\java.exe",
                System.getenv("JAVA_HOME") + "\\bin\\java.exe",
        };

        for (String path : possiblePaths) {
            // getenv returns null when JAVA_HOME is unset, and string concatenation then produces
            // "null\bin\java.exe", which is skipped here. An empty javaPath gives File(""), which
            // does not exist.
            if (path != null && !path.equals("null\\bin\\java.exe")) {
                File javaFile = new File(path);
                if (javaFile.exists()) {
                    javaPath = path;
                    javaPathField.setText(javaPath);
                    saveConfig();
                    addLog("Найдена системная Java 8: " + javaPath, LogLevel.INFO);
                    return;
                }
            }
        }

        // A modal dialog that blocks the constructor until the user answers. Only an explicit Yes
        // starts the download.
        int result = JOptionPane.showConfirmDialog(
                this,
                "Java 8 не найдена!\nЗагрузить встроенную Java 8?\n(~80 МБ)",
                "Требуется Java 8",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
        );

        if (result == JOptionPane.YES_OPTION) {
            downloadJava();
        } else {
            addLog("ПРЕДУПРЕЖДЕНИЕ: Java 8 не найдена! Игра может не работать!", LogLevel.WARNING);
            javaPath = "";
            javaPathField.setText("");
        }
    }

    /**
     * Fills in a default game folder when none is configured: the directory holding the class's
     * code source, plus "minecraft". For example, code at .../launcher/app.jar gives
     * .../launcher/minecraft. The folder itself is not created here.
     */
    private void createDirectories() {
        try {
            String jarPath = MinecraftLauncher.class
                    .getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .getPath();

            File jarFile = new File(jarPath);
            File parentDir = jarFile.getParentFile();

            // When the code source is a classes directory rather than a jar, its parent directory
            // is used in the same way.
            if (minecraftPath.isEmpty() && parentDir != null && parentDir.isDirectory()) {
                File defaultGameDir = new File(parentDir, "minecraft");
                minecraftPath = defaultGameDir.getAbsolutePath();

                minecraftPathField.setText(minecraftPath);
                saveConfig();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds three areas: player fields at the top, the console in the centre, and the buttons
     * with the hidden advanced panel at the bottom. The only file access is the final
     * loadSavedUsername call.
     */
    private void initUI() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(BorderFactory.createTitledBorder("Игрок"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // One constraints object is reused for every cell. weightx is reset to 0 on label cells so
        // that only the input column stretches.
        gbc.insets = new Insets(5, 5, 5, 5);

        gbc.gridx = 0; gbc.gridy = 0;
        topPanel.add(new JLabel("Имя игрока:"), gbc);
        gbc.gridx = 1; gbc.gridy = 0; gbc.weightx = 1.0;
        usernameField = new JTextField();
        topPanel.add(usernameField, gbc);

        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        topPanel.add(new JLabel("Версия:"), gbc);
        gbc.gridx = 1; gbc.gridy = 1; gbc.weightx = 1.0;
        versionComboBox = new JComboBox<>();
        versionComboBox.setEditable(false);
        topPanel.add(versionComboBox, gbc);

        mainPanel.add(topPanel, BorderLayout.NORTH);

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBorder(BorderFactory.createTitledBorder("Консоль"));

        JPanel logControlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        logControlPanel.add(new JLabel("Уровень логов:"));
        // Labels are not in ordinal order. updateLogLevel maps them by text, so index 0 selects
        // INFO.
        String[] levels = {"Инфо", "Отладка", "Предупреждения", "Ошибки"};
        logLevelCombo = new JComboBox<>(levels);
        logLevelCombo.setSelectedIndex(0);
        logLevelCombo.addActionListener(e -> updateLogLevel());
        logControlPanel.add(logLevelCombo);
        centerPanel.add(logControlPanel, BorderLayout.NORTH);

        logPane = new JTextPane();
        logPane.setEditable(false);
        logPane.setBackground(Color.BLACK);
        logPane.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane scrollPane = new JScrollPane(logPane);
        scrollPane.setPreferredSize(new Dimension(900, 300));
        centerPanel.add(scrollPane, BorderLayout.CENTER);

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        centerPanel.add(progressBar, BorderLayout.SOUTH);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        JPanel bottomPanel = new JPanel(new BorderLayout(10, 10));
        bottomPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 5));
        downloadFullButton = new JButton("Скачать клиент");
        downloadFullButton.addActionListener(e -> downloadFullClient());
        buttonPanel.add(downloadFullButton);

        syncButton = new JButton("Проверить файлы");
        syncButton.addActionListener(e -> syncClient());
        buttonPanel.add(syncButton);

        launchButton = new JButton("Запустить игру");
        launchButton.setBackground(new Color(76, 175, 80));
        // The validation and the start of the launch thread live in the inner class LaunchAction.
        launchButton.addActionListener(new LaunchAction());
        buttonPanel.add(launchButton);

        advancedSettingsCheckBox = new JCheckBox("Дополнительно");
        advancedSettingsCheckBox.addActionListener(e -> toggleAdvancedSettings());
        buttonPanel.add(advancedSettingsCheckBox);

        bottomPanel.add(buttonPanel, BorderLayout.NORTH);

        advancedPanel = new JPanel(new GridBagLayout());
        advancedPanel.setBorder(BorderFactory.createTitledBorder("Дополнительные настройки"));

        GridBagConstraints advGbc = new GridBagConstraints();
        advGbc.fill = GridBagConstraints.HORIZONTAL;
        advGbc.insets = new Insets(5, 5, 5, 5);
        advGbc.weightx = 1.0;

        advGbc.gridx = 0; advGbc.gridy = 0;
        advancedPanel.add(new JLabel("Путь к Minecraft:"), advGbc);
        advGbc.gridx = 1; advGbc.gridy = 0;
        // Read-only; the path changes only through the browse button, which also rescans the
        // versions.
        minecraftPathField = new JTextField(minecraftPath);
        minecraftPathField.setEditable(false);
        advancedPanel.add(minecraftPathField, advGbc);
        advGbc.gridx = 2; advGbc.gridy = 0;
        browseMinecraftButton = new JButton("Обзор...");
        browseMinecraftButton.addActionListener(e -> browseMinecraftPath());
        advancedPanel.add(browseMinecraftButton, advGbc);

        advGbc.gridx = 0; advGbc.gridy = 1;
        advancedPanel.add(new JLabel("Путь к Java:"), advGbc);
        advGbc.gridx = 1; advGbc.gridy = 1;
        javaPathField = new JTextField(javaPath);
        javaPathField.setEditable(false);
        advancedPanel.add(javaPathField, advGbc);
        advGbc.gridx = 2; advGbc.gridy = 1;
        browseJavaButton = new JButton("Обзор...");
        browseJavaButton.addActionListener(e -> browseJavaPath());
        advancedPanel.add(browseJavaButton, advGbc);

        advGbc.gridx = 0; advGbc.gridy = 2;
        // Spans all three columns for the RAM row. It must be reset to 1 before the URL label on
        // row 4.
        advGbc.gridwidth = 3;
        JPanel ramPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        ramPanel.add(new JLabel("Выделить RAM (ГБ):"));
        String[] ramOptionsGB = {"1", "2", "4", "6", "8"};
        ramComboBox = new JComboBox<>(ramOptionsGB);
        // Maps saved megabytes to a combo index. For example, "6144" gives index 3. A valid number
        // that is not in the list, such as "3000", stays at 2 (4 GB), and non-numeric text takes
        // the catch path, also giving 2.
        try {
            int mb = Integer.parseInt(savedRam);
            int index = 2;
            switch (mb) {
                case 1024: index = 0; break;
                case 2048: index = 1; break;
                case 4096: index = 2; break;
                case 6144: index = 3; break;
                case 8192: index = 4; break;
            }
            ramComboBox.setSelectedIndex(index);
        } catch (NumberFormatException e) {
            ramComboBox.setSelectedIndex(2);
        }
        ramPanel.add(ramComboBox);
        advancedPanel.add(ramPanel, advGbc);
        // The listener is attached after the starting index is set, so restoring the saved value
        // does not trigger a save.
        ramComboBox.addActionListener(e -> saveConfig());

        advGbc.gridx = 0; advGbc.gridy = 3;
        advGbc.gridwidth = 3;
        hideLauncherCheckBox = new JCheckBox("Скрывать лаунчер при запуске игры");
        // Has no listener; its state is written the next time saveConfig runs, for example on a
        // launch or a RAM change.
        hideLauncherCheckBox.setSelected(hideLauncher);
        advancedPanel.add(hideLauncherCheckBox, advGbc);

        advGbc.gridx = 0; advGbc.gridy = 4;
        advGbc.gridwidth = 1;
        advancedPanel.add(new JLabel("URL сервера:"), advGbc);
        advGbc.gridx = 1; advGbc.gridy = 4;
        advGbc.gridwidth = 2;
        serverUrlField = new JTextField(initialServerUrl);
        advancedPanel.add(serverUrlField, advGbc);

        bottomPanel.add(advancedPanel, BorderLayout.CENTER);

        statusLabel = new JLabel("Готов", SwingConstants.CENTER);
        statusLabel.setBorder(new EmptyBorder(5, 0, 0, 0));
        bottomPanel.add(statusLabel, BorderLayout.SOUTH);

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        add(mainPanel);

        // Hidden until the "advanced" checkbox is ticked; toggleAdvancedSettings shows it.
        advancedPanel.setVisible(false);
        progressBar.setValue(0);
        // Needs usernameField, so it runs after every widget is built.
        loadSavedUsername();
    }

    /**
     * Reads the config file a second time, only for the username. A missing or unreadable file
     * leaves the field empty.
     */
    private void loadSavedUsername() {
        Properties props = new Properties();
        File configFile = new File(CONFIG_FILE);
        if (configFile.exists()) {
            try (FileInputStream in = new FileInputStream(configFile)) {
                props.load(in);
                String savedUsername = props.getProperty("username", "");
                if (!savedUsername.isEmpty()) {
                    usernameField.setText(savedUsername);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Affects only later addLog calls. Lines dropped earlier were never inserted, so lowering the
     * level does not bring them back.
     */
    private void updateLogLevel() {
        String selected = (String) logLevelCombo.getSelectedItem();
        switch (selected) {
            case "Отладка": currentLogLevel = LogLevel.DEBUG; break;
            case "Инфо": currentLogLevel = LogLevel.INFO; break;
            case "Предупреждения": currentLogLevel = LogLevel.WARNING; break;
            case "Ошибки": currentLogLevel = LogLevel.ERROR; break;
            default: currentLogLevel = LogLevel.INFO;
        }
    }

    /**
     * pack() resizes the frame to its preferred size, so the window grows or shrinks with the
     * panel instead of keeping 950x700.
     */
    private void toggleAdvancedSettings() {
        advancedPanel.setVisible(advancedSettingsCheckBox.isSelected());
        pack();
    }

    /**
     * The chosen directory is saved at once, and the version list is rebuilt from its versions
     * folder.
     */
    private void browseMinecraftPath() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Выберите папку Minecraft");
        if (!minecraftPath.isEmpty()) {
            fileChooser.setCurrentDirectory(new File(minecraftPath));
        }
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedDir = fileChooser.getSelectedFile();
            minecraftPath = selectedDir.getAbsolutePath();
            minecraftPathField.setText(minecraftPath);
            saveConfig();
            scanMinecraftVersions();
            addLog("Путь к Minecraft: " + minecraftPath, LogLevel.INFO);
        }
    }

    /**
     * Any file is accepted. A bundled runtime under JAVA_DIR, if present, still replaces this
     * choice at launch in getJavaPath.
     */
    private void browseJavaPath() {
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileChooser.setDialogTitle("Выберите Java исполняемый файл");
        if (!javaPath.isEmpty()) {
            fileChooser.setCurrentDirectory(new File(javaPath).getParentFile());
        }
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            File selectedFile = fileChooser.getSelectedFile();
            javaPath = selectedFile.getAbsolutePath();
            javaPathField.setText(javaPath);
            saveConfig();
            addLog("Путь к Java: " + javaPath, LogLevel.INFO);
        }
    }

    /**
     * Rebuilds the version list from subfolders of versions. A folder counts only if it holds a
     * jar with the same name, such as versions/1.12.2/1.12.2.jar.
     */
    private void scanMinecraftVersions() {
        if (minecraftPath == null || minecraftPath.isEmpty()) {
            addLog("Сначала выберите папку Minecraft!", LogLevel.WARNING);
            return;
        }

        // Cleared before the checks, so old entries disappear even when the versions folder is
        // missing.
        versionComboBox.removeAllItems();
        File versionsDir = new File(minecraftPath, "versions");
        if (!versionsDir.exists() || !versionsDir.isDirectory()) {
            addLog("Папка versions не найдена!", LogLevel.WARNING);
            return;
        }

        // listFiles returns null on an I/O error, which is treated the same as finding no folders.
        File[] versionFolders = versionsDir.listFiles(File::isDirectory);
        if (versionFolders == null || versionFolders.length == 0) {
            addLog("Версии не найдены!", LogLevel.WARNING);
            return;
        }

        List<String> versions = new ArrayList<>();
        for (File folder : versionFolders) {
            File jarFile = new File(folder, folder.getName() + ".jar");
            if (jarFile.exists()) {
                versions.add(folder.getName());
            }
        }

        if (versions.isEmpty()) {
            addLog("Нет валидных версий Minecraft!", LogLevel.ERROR);
            return;
        }

        for (String version : versions) {
            versionComboBox.addItem(version);
        }

        addLog("Найдено " + versions.size() + " версий Minecraft", LogLevel.INFO);
        if (versions.size() > 0) {
            // Selects the last entry. listFiles gives no guaranteed order, so the last entry is
            // not necessarily the newest version.
            versionComboBox.setSelectedIndex(versions.size() - 1);
        }
    }

    /**
     * Replaces the game folder with the server's archive. It confirms on the event thread, then
     * downloads to a temp file, checks the zip, deletes the old folder and extracts.
     */
    private void downloadFullClient() {
        String serverUrl = serverUrlField.getText().trim();
        if (serverUrl.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Введите URL сервера в дополнительных настройках!");
            return;
        }

        File mcDir = new File(minecraftPath);
        // Computed on the event thread before the worker starts, so the worker deletes only a
        // folder the user agreed to replace.
        boolean replace = mcDir.exists() && mcDir.isDirectory();
        if (replace) {
            int result = JOptionPane.showConfirmDialog(this,
                    "Папка Minecraft уже существует! Она будет УДАЛЕНА и заменена новой.\nПродолжить?",
                    "Подтверждение", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.YES_OPTION) {
                addLog("Скачивание отменено", LogLevel.INFO);
                return;
            }
        }

        // Worked examples: ".../minecraft" becomes ".../minecraft/", matches the pattern, loses
        // its last segment and gives ".../minecraft.zip". ".../files" gives
        // ".../files/minecraft.zip".
        String baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
        String archiveUrl;
        if (baseUrl.matches(".*/minecraft/$")) {
            archiveUrl = baseUrl.substring(0, baseUrl.length() - "minecraft/".length()) + "minecraft.zip";
        } else {
            archiveUrl = baseUrl + "minecraft.zip";
        }

        new Thread(() -> {
            try {
                addLog("Скачивание клиента: " + archiveUrl, LogLevel.INFO);
                progressBar.setValue(0);

                // The temp file is in the system temp folder, outside the game folder, so deleting
                // the game folder cannot remove the download.
                File tempZip = File.createTempFile("minecraft", ".zip");
                downloadFileWithProgress(archiveUrl, tempZip);
                // A truncated or non-zip download throws here. That reaches the outer catch before
                // any deletion, so the old folder survives.
                new ZipFile(tempZip).close(); // старую папку удаляем, только если архив скачан целым

                if (replace) {
                    try {
                        deleteDirectory(mcDir);
                        addLog("Старая папка удалена", LogLevel.INFO);
                    } catch (IOException e) {
                        addLog("Ошибка удаления: " + e.getMessage(), LogLevel.ERROR);
                        // Stops the worker without extracting.
                        return;
                    }
                }

                addLog("Распаковка...", LogLevel.INFO);
                new File(minecraftPath).mkdirs();
                // extractZip throws on the first entry whose path leaves the folder; entries
                // written before it remain on disk.
                extractZip(tempZip, new File(minecraftPath));
                tempZip.delete();

                addLog("Клиент установлен!", LogLevel.INFO);
                progressBar.setValue(100);
                scanMinecraftVersions();
            } catch (Exception e) {
                addLog("Ошибка: " + e.getMessage(), LogLevel.ERROR);
            }
        }).start();
    }

    /**
     * Works depth-first, emptying each subfolder before deleting it. A folder that does not exist
     * returns at once.
     */
    private void deleteDirectory(File dir) throws IOException {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) deleteDirectory(file);
                else file.delete();
            }
        }
        dir.delete();
    }

    /**
     * An incremental update: it fetches the manifest and downloads only missing or changed files.
     * Local files that are not in the manifest are never removed.
     */
    private void syncClient() {
        String serverUrl = serverUrlField.getText().trim();
        if (serverUrl.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Введите URL сервера в дополнительных настройках!");
            return;
        }

        String baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";

        new Thread(() -> {
            try {
                addLog("Проверка файлов с " + baseUrl, LogLevel.INFO);
                progressBar.setValue(0);

                // null only for a non-200 status. Network or parse errors throw into the catch
                // below instead.
                Map<String, String> manifest = downloadManifest(baseUrl);
                if (manifest == null) {
                    addLog("Не удалось загрузить manifest.json", LogLevel.ERROR);
                    return;
                }

                downloadFiles(baseUrl, manifest, false);
                addLog("Проверка файлов завершена!", LogLevel.INFO);
                progressBar.setValue(100);
                scanMinecraftVersions();
            } catch (Exception e) {
                addLog("Ошибка: " + e.getMessage(), LogLevel.ERROR);
            }
        }).start();
    }

    /**
     * Fetches manifest.json from baseUrl and returns a map from path to hash.
     */
    private Map<String, String> downloadManifest(String baseUrl) throws IOException {
        String manifestUrl = baseUrl + "manifest.json";
        addLog("Загрузка манифеста: " + manifestUrl, LogLevel.INFO);

        HttpURLConnection conn = (HttpURLConnection) new URL(manifestUrl).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        // The status check sends the request. Any status other than 200 is logged and yields null.
        if (conn.getResponseCode() != 200) {
            addLog("Ошибка загрузки манифеста: HTTP " + conn.getResponseCode(), LogLevel.ERROR);
            return null;
        }

        try (Reader reader = new InputStreamReader(conn.getInputStream())) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonArray filesArray = root.getAsJsonArray("files");
            Map<String, String> manifest = new HashMap<>();
            for (JsonElement element : filesArray) {
                JsonObject fileObj = element.getAsJsonObject();
                // Directory entries are skipped. When a path appears twice, put keeps the hash
                // read last.
                if (fileObj.has("isDirectory") && fileObj.get("isDirectory").getAsBoolean()) continue;
                manifest.put(fileObj.get("path").getAsString(), fileObj.get("hash").getAsString());
            }
            addLog("Манифест содержит " + manifest.size() + " файлов", LogLevel.INFO);
            return manifest;
        }
    }

    /**
     * Decides for each entry whether to fetch it. A failure on one file is logged and the loop
     * goes on to the next.
     */
    private void downloadFiles(String baseUrl, Map<String, String> manifest, boolean force) {
        List<Map.Entry<String, String>> entries = new ArrayList<>(manifest.entrySet());
        int total = entries.size();
        int current = 0;

        for (Map.Entry<String, String> entry : entries) {
            String path = entry.getKey();
            // "minecraft/mods/a.jar" is stored locally as "mods/a.jar" under minecraftPath, but
            // the URL still uses the full path, baseUrl + "minecraft/mods/a.jar".
            String localPath = path.startsWith("minecraft/") ? path.substring("minecraft/".length()) : path;
            File localFile = new File(minecraftPath, localPath);

            current++;
            // With an empty manifest the loop body never runs, so there is no division by zero.
            // Entry 3 of 8 shows 300 / 8 = 37.
            progressBar.setValue((current * 100) / total);
            statusLabel.setText("Синхронизация " + localPath);

            boolean inside;
            try {
                // A path that cannot be made canonical is treated as outside, and that entry is
                // skipped rather than stopping the sync.
                inside = isInsideDirectory(new File(minecraftPath), localFile);
            } catch (IOException e) {
                inside = false;
            }
            if (!inside) {
                addLog("Ошибка: " + localPath + " - путь вне папки Minecraft", LogLevel.ERROR);
                continue;
            }

            // force skips the hash check entirely; syncClient passes false.
            boolean need = force;
            if (!need && localFile.exists()) {
                try {
                    // Hashes are compared case-insensitively, so upper-case hex in the manifest
                    // still matches computeMD5's lower-case output. A read error also forces a
                    // download.
                    if (!computeMD5(localFile).equalsIgnoreCase(entry.getValue())) need = true;
                } catch (Exception e) { need = true; }
            } else if (!localFile.exists()) {
                need = true;
            }

            if (need) {
                try {
                    downloadFile(baseUrl + path, localFile);
                    addLog("Скачан: " + localPath, LogLevel.INFO);
                } catch (Exception e) {
                    addLog("Ошибка: " + localPath + " - " + e.getMessage(), LogLevel.ERROR);
                }
            }
        }
        statusLabel.setText("Синхронизация завершена");
    }

    /**
     * Creates parent folders first. Only spaces in the URL are encoded.
     */
    private void downloadFile(String urlString, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString.replace(" ", "%20")).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        // Resources open in order, so an HTTP error status throws from getInputStream before dest
        // is opened, and an existing file is left untouched.
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        }
    }

    /**
     * Same as downloadFile, plus percentage updates queued on the event thread, computed in long
     * arithmetic as in downloadJava.
     */
    private void downloadFileWithProgress(String urlString, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(urlString.replace(" ", "%20")).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        int contentLength = conn.getContentLength();
        try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                total += len;
                if (contentLength > 0) {
                    int percent = (int) ((total * 100) / contentLength);
                    SwingUtilities.invokeLater(() -> progressBar.setValue(percent));
                }
            }
        }
    }

    /**
     * Extracts entries with their relative paths under destDir. Each target is checked with
     * canonical paths before it is written, and existing files are overwritten.
     */
    private void extractZip(File zipFile, File destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(destDir, entry.getName());
                if (!isInsideDirectory(destDir, outFile)) {
                    throw new IOException("Недопустимый путь в архиве: " + entry.getName());
                }
                if (entry.isDirectory()) outFile.mkdirs();
                else {
                    // Parent folders are created per file, because archives may list files without
                    // separate directory entries.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = zis.read(buffer)) != -1) fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Streams the file in 8 KiB blocks and returns 32 lower-case hex digits. %02x on a byte prints
     * two digits even for negative values; for example, -1 becomes "ff".
     */
    private String computeMD5(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) md.update(buffer, 0, len);
        }
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Canonical paths resolve ".." and links. The trailing separator stops "/games/mc2" from
     * counting as inside "/games/mc", and the equality test accepts the base folder itself.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Runs on the event thread. It validates in order: name, folder, Java, version. Then it
     * converts the RAM value, disables the button, saves the config and starts the worker.
     */
    private class LaunchAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            String username = usernameField.getText().trim();
            if (username.isEmpty()) {
                JOptionPane.showMessageDialog(MinecraftLauncher.this, "Введите имя игрока!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (minecraftPath == null || minecraftPath.isEmpty()) {
                JOptionPane.showMessageDialog(MinecraftLauncher.this, "Сначала выберите папку Minecraft!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // May start a Java download and return "", which falls into the warning below.
            String finalJavaPath = getJavaPath();
            if (finalJavaPath == null || finalJavaPath.isEmpty() || !new File(finalJavaPath).exists()) {
                JOptionPane.showMessageDialog(
                        MinecraftLauncher.this,
                        "Java 8 не найдена!\nЛаунчер загрузит её автоматически.\nПодождите окончания загрузки.",
                        "Java не найдена",
                        JOptionPane.WARNING_MESSAGE
                );
                return;
            }

            String selectedVersion = (String) versionComboBox.getSelectedItem();
            if (selectedVersion == null) {
                JOptionPane.showMessageDialog(MinecraftLauncher.this, "Выберите версию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Same gigabyte mapping as saveConfig; for example, "8" gives 8192.
            String selectedRamGB = (String) ramComboBox.getSelectedItem();
            int ramMB = 4096;
            if ("1".equals(selectedRamGB)) ramMB = 1024;
            else if ("2".equals(selectedRamGB)) ramMB = 2048;
            else if ("4".equals(selectedRamGB)) ramMB = 4096;
            else if ("6".equals(selectedRamGB)) ramMB = 6144;
            else if ("8".equals(selectedRamGB)) ramMB = 8192;
            String ram = String.valueOf(ramMB);

            // Re-enabled only by the finally block in launchGame.
            launchButton.setEnabled(false);
            saveConfig();

            // Runs on its own thread, so the event thread stays free while the game's output is
            // read until it exits.
            new Thread(() -> launchGame(username, ram, selectedVersion, finalJavaPath)).start();
        }
    }

    /**
     * Builds and runs the game command on a worker thread, and blocks until the game process ends.
     */
    private void launchGame(String username, String ram, String version, String javaPath) {
        // Read once. When set, the window is hidden before the start and shown again after the
        // process exits or an exception occurs.
        boolean shouldHide = (hideLauncherCheckBox != null && hideLauncherCheckBox.isSelected());
        if (shouldHide) {
            SwingUtilities.invokeLater(() -> setVisible(false));
        }

        addLog("=========================================", LogLevel.INFO);
        addLog("Запуск Minecraft...", LogLevel.INFO);
        addLog("Игрок: " + username, LogLevel.INFO);
        addLog("RAM: " + ram + " МБ", LogLevel.INFO);
        addLog("Версия: " + version, LogLevel.INFO);
        addLog("Путь к Minecraft: " + minecraftPath, LogLevel.INFO);
        addLog("Путь к Java: " + javaPath, LogLevel.INFO);
        addLog("=========================================", LogLevel.INFO);

        try {
            File versionDir = new File(minecraftPath, "versions/" + version);
            File versionJar = new File(versionDir, version + ".jar");
            if (!versionJar.exists()) {
                addLog("ОШИБКА: Файл версии не найден!", LogLevel.ERROR);
                return;
            }

            // Natives are unpacked fresh before every launch, so files removed from libraries do
            // not linger in the natives folder.
            extractNatives(version);

            String classpath = buildClasspath(version, versionDir);
            String nativesPath = new File(versionDir, "natives").getAbsolutePath();
            boolean isForge = isForgeVersion(versionDir);
            // The Forge check decides both the main class and the extra arguments added further
            // down.
            String mainClass = isForge ? "net.minecraft.launchwrapper.Launch" : "net.minecraft.client.main.Main";

            addLog(isForge ? "Обнаружена Forge версия" : "Ванильная версия", LogLevel.INFO);

            List<String> command = new ArrayList<>();
            command.add(javaPath);

            // Equal start and maximum heap sizes give a fixed heap; for example, "-Xms6144M" and
            // "-Xmx6144M".
            command.add("-Xms" + ram + "M");
            command.add("-Xmx" + ram + "M");

            command.add("-XX:+UnlockExperimentalVMOptions");
            command.add("-XX:+UseG1GC");
            command.add("-XX:G1NewSizePercent=20");
            command.add("-XX:G1ReservePercent=20");
            command.add("-XX:MaxGCPauseMillis=50");
            command.add("-XX:G1HeapRegionSize=32M");
            command.add("-Dfml.ignoreInvalidMinecraftCertificates=true");
            command.add("-Dfml.ignorePatchDiscrepancies=true");

            command.add("-Djava.net.preferIPv4Stack=true");
            command.add("-Djava.library.path=" + nativesPath);
            command.add("-Dminecraft.applet.TargetDirectory=" + minecraftPath);
            command.add("-DlibraryDirectory=" + new File(minecraftPath, "libraries").getAbsolutePath());

            command.add("-cp");
            command.add(classpath);

            command.add(mainClass);

            command.add("--username");
            command.add(username);
            command.add("--version");
            command.add(version);
            command.add("--gameDir");
            command.add(minecraftPath);
            command.add("--assetsDir");
            command.add(new File(minecraftPath, "assets").getAbsolutePath());
            command.add("--assetIndex");
            // Maps the version name to an asset index name; see getAssetIndex.
            command.add(getAssetIndex(version));
            command.add("--uuid");
            // A fresh random id for each launch, written as 32 hex characters with the dashes
            // removed.
            command.add(UUID.randomUUID().toString().replace("-", ""));
            command.add("--accessToken");
            // A fixed token string, passed as it is.
            command.add("dummy");
            command.add("--userType");
            command.add("mojang");

            if (isForge) {
                command.add("--tweakClass");
                command.add("net.minecraftforge.fml.common.launcher.FMLTweaker");
                command.add("--versionType");
                command.add("Forge");
            } else {
                command.add("--userProperties");
                command.add("{}");
                command.add("--versionType");
                command.add("release");
            }

            command.add("--width"); command.add("925");
            command.add("--height"); command.add("530");

            addLog("Команда запуска:", LogLevel.DEBUG);
            addLog(String.join(" ", command), LogLevel.DEBUG);

            ProcessBuilder pb = new ProcessBuilder(command);
            // The game runs with the game folder as its working directory, so its relative paths
            // resolve there.
            pb.directory(new File(minecraftPath));
            // Merging stderr into stdout lets one reader drain both streams. An undrained pipe
            // could fill up and stall the child process.
            pb.redirectErrorStream(true);
            Process process = pb.start();

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a guessed level and then passes through the same level filter
                    // as the launcher's own messages.
                    addLog(line, parseLogLevel(line));
                }
            }

            // The output stream has reached its end here, so waitFor returns soon after with the
            // exit code.
            int exitCode = process.waitFor();
            addLog("=========================================", LogLevel.INFO);
            addLog("Minecraft завершился с кодом: " + exitCode, LogLevel.INFO);
            statusLabel.setText("Игра завершена (код: " + exitCode + ")");

            if (shouldHide) {
                SwingUtilities.invokeLater(() -> {
                    setVisible(true);
                    setExtendedState(JFrame.NORMAL);
                    toFront();
                });
            }
        } catch (Exception e) {
            addLog("ОШИБКА: " + e.getMessage(), LogLevel.ERROR);
            e.printStackTrace();
            statusLabel.setText("Ошибка запуска игры!");
            if (shouldHide) {
                SwingUtilities.invokeLater(() -> setVisible(true));
            }
        } finally {
            // Runs on every path out of the method, including the early return when the version
            // jar is missing.
            SwingUtilities.invokeLater(() -> launchButton.setEnabled(true));
        }
    }

    /**
     * The first match wins, and matching is case-sensitive. "[WARN] ... Exception" becomes ERROR
     * because that test comes first, and "Exception" also matches inside names like "IOException".
     */
    private LogLevel parseLogLevel(String line) {
        if (line.contains("[ERROR]") || line.contains("[FATAL]") || line.contains("Exception")) return LogLevel.ERROR;
        if (line.contains("[WARN]") || line.contains("WARNING")) return LogLevel.WARNING;
        if (line.contains("[DEBUG]")) return LogLevel.DEBUG;
        return LogLevel.INFO;
    }

    private void addLog(String message, LogLevel level) {
        // Messages below the current level are dropped before anything is queued.
        if (level.ordinal() < currentLogLevel.ordinal()) return;

        // The insert is queued on the event thread, so addLog can be called from any worker
        // thread.
        SwingUtilities.invokeLater(() -> {
            try {
                StyledDocument doc = logPane.getStyledDocument();
                SimpleAttributeSet attrs = new SimpleAttributeSet();
                StyleConstants.setFontFamily(attrs, Font.MONOSPACED);
                StyleConstants.setFontSize(attrs, 12);

                switch (level) {
                    case ERROR: StyleConstants.setForeground(attrs, Color.RED); break;
                    case WARNING: StyleConstants.setForeground(attrs, Color.YELLOW); break;
                    case DEBUG: StyleConstants.setForeground(attrs, Color.GRAY); break;
                    default: StyleConstants.setForeground(attrs, Color.GREEN);
                }

                doc.insertString(doc.getLength(), message + "\n", attrs);
                // Moving the caret to the end scrolls the pane to the newest line.
                logPane.setCaretPosition(doc.getLength());
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The order is: the Forge jar, the launchwrapper jar, the version jar, then every jar under
     * libraries. The JVM takes each class from the first jar that has it, so earlier entries take
     * priority.
     */
    private String buildClasspath(String version, File versionDir) {
        StringBuilder cp = new StringBuilder();

        File forge = findForgeJar();
        if (forge != null) cp.append(forge.getAbsolutePath());

        File lw = findLaunchWrapperJar();
        if (lw != null) {
            // Adds a separator only when something is already in the path.
            if (cp.length() > 0) cp.append(File.pathSeparator);
            cp.append(lw.getAbsolutePath());
        }

        File vj = new File(versionDir, version + ".jar");
        if (vj.exists()) {
            if (cp.length() > 0) cp.append(File.pathSeparator);
            cp.append(vj.getAbsolutePath());
        }

        File libs = new File(minecraftPath, "libraries");
        if (libs.exists()) addAllJarsRecursively(libs, cp);

        return cp.toString();
    }

    /**
     * Walks the folder tree and puts a path separator before each jar it appends. The order
     * follows listFiles at each level.
     */
    private void addAllJarsRecursively(File dir, StringBuilder cp) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) addAllJarsRecursively(f, cp);
            else if (f.getName().endsWith(".jar")) cp.append(File.pathSeparator).append(f.getAbsolutePath());
        }
    }

    /**
     * Returns the first jar whose name contains "forge", from the first version folder that has
     * one. listFiles order is not fixed, so with several versions installed the choice is not
     * predictable.
     */
    private File findForgeJar() {
        File dir = new File(minecraftPath, "libraries/net/minecraftforge/forge");
        if (!dir.exists()) return null;
        File[] versions = dir.listFiles(File::isDirectory);
        if (versions == null) return null;
        for (File v : versions) {
            File[] jars = v.listFiles((d, n) -> n.endsWith(".jar") && n.contains("forge"));
            if (jars != null && jars.length > 0) return jars[0];
        }
        return null;
    }

    /**
     * Same search as findForgeJar, but any jar name qualifies.
     */
    private File findLaunchWrapperJar() {
        File dir = new File(minecraftPath, "libraries/net/minecraft/launchwrapper");
        if (!dir.exists()) return null;
        File[] versions = dir.listFiles(File::isDirectory);
        if (versions == null) return null;
        for (File v : versions) {
            File[] jars = v.listFiles((d, n) -> n.endsWith(".jar"));
            if (jars != null && jars.length > 0) return jars[0];
        }
        return null;
    }

    /**
     * True when the folder name contains "forge" in any case, or when any Forge jar exists under
     * libraries. So a plain version selected while Forge is installed still gets the Forge main
     * class.
     */
    private boolean isForgeVersion(File versionDir) {
        return versionDir.getName().toLowerCase().contains("forge") || findForgeJar() != null;
    }

    /**
     * The first match wins. For example, "1.12.2" gives "1.12", while "1.7.10" matches none of the
     * tests and is returned unchanged.
     */
    private String getAssetIndex(String version) {
        if (version.contains("1.12")) return "1.12";
        if (version.contains("1.11")) return "1.11";
        if (version.contains("1.10")) return "1.10";
        if (version.contains("1.9")) return "1.9";
        if (version.contains("1.8")) return "1.8";
        return version;
    }

    /**
     * Only top-level files of an existing natives folder are deleted before the new files are
     * extracted.
     */
    private void extractNatives(String version) throws IOException {
        File nativesDir = new File(minecraftPath, "versions/" + version + "/natives");
        if (!nativesDir.exists()) nativesDir.mkdirs();
        else {
            File[] old = nativesDir.listFiles();
            if (old != null) {
                for (File f : old) f.delete();
            }
        }

        // Matched as substrings of jar file names anywhere under libraries.
        String[] patterns = {"lwjgl-platform", "jinput-platform", "text2speech"};
        findAndExtractNatives(new File(minecraftPath, "libraries"), nativesDir, patterns);
    }

    /**
     * Walks the tree depth-first and extracts from each jar whose name contains one of the
     * patterns; a jar is processed at most once, thanks to the break.
     */
    private void findAndExtractNatives(File dir, File nativesDir, String[] patterns) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) return;

        for (File f : files) {
            if (f.isDirectory()) {
                findAndExtractNatives(f, nativesDir, patterns);
            } else if (f.getName().endsWith(".jar")) {
                for (String p : patterns) {
                    if (f.getName().contains(p)) {
                        extractNativesFromJar(f, nativesDir);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Copies native library files flat into destDir, keeping only the file name. An existing file
     * is not overwritten, so when two jars hold the same name, the first one visited wins.
     */
    private void extractNativesFromJar(File jarFile, File destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(jarFile))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                // Signature and manifest entries are skipped without being read.
                if (name.startsWith("META-INF")) continue;

                if (name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib")) {
                    String fileName = new File(name).getName();
                    File outFile = new File(destDir, fileName);
                    if (!outFile.exists()) {
                        try (FileOutputStream out = new FileOutputStream(outFile)) {
                            byte[] buffer = new byte[8192];
                            int len;
                            while ((len = zip.read(buffer)) != -1) out.write(buffer, 0, len);
                        }
                        addLog("Извлечён нативный файл: " + fileName, LogLevel.DEBUG);
                    }
                }
                // Every entry is closed, including those skipped, so the stream moves on to the
                // next one.
                zip.closeEntry();
            }
        }
    }

    /**
     * Sets the system look and feel on the event thread before the frame is built. If that fails,
     * the default look is kept after the stack trace.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }
            new MinecraftLauncher().setVisible(true);
        });
    }
}
