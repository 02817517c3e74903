package com.quanetro;

import com.quanetro.stubs.StandInServer;
import com.quanetro.ui.LauncherFrame;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.fail;

/** Outils communs des tests : stand-ins, console copiée, attente et accès aux fenêtres. */
public final class TestSupport {

    private static final ByteArrayOutputStream CONSOLE = new ByteArrayOutputStream();

    private TestSupport() {
    }

    /**
     * Démarre les stand-ins et y pointe le launcher avec user.home dans home ; à appeler avant que
     * GameLauncher ou ModernAuthManager ne soient chargés, puisqu'ils lisent ces réglages une fois.
     */
    public static StandInServer startStandIns(Path home) throws IOException {
        System.setProperty("user.home", home.toString());
        StandInServer standIns = new StandInServer(0, "Steve");
        System.setProperty("quanetro.versionsUrl", standIns.baseUrl + StandInServer.MANIFEST_PATH);
        System.setProperty("quanetro.authServer", standIns.baseUrl);
        System.setOut(copyToConsole(System.out));
        System.setErr(copyToConsole(System.err));
        return standIns;
    }

    /** Crée versions/ID/ID.json et, si withJar, ID.jar sous le dossier .minecraft de home. */
    public static void installFakeVersion(Path home, String id, boolean withJar) throws IOException {
        Path dir = Files.createDirectories(home.resolve(".minecraft/versions/" + id));
        Files.writeString(dir.resolve(id + ".json"), "{}");
        if (withJar) {
            Files.write(dir.resolve(id + ".jar"), new byte[] {1, 2, 3});
        }
    }

    public static String console() {
        return CONSOLE.toString(StandardCharsets.UTF_8);
    }

    public static void clearConsole() {
        CONSOLE.reset();
    }

    private static PrintStream copyToConsole(PrintStream original) {
        return new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                original.write(b);
                CONSOLE.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                original.write(b, off, len);
                CONSOLE.write(b, off, len);
            }
        }, true, StandardCharsets.UTF_8);
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Délai dépassé en attendant : " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Attend l'adresse de connexion affichée par ModernAuthManager (le serveur local écoute alors). */
    public static String waitForAuthorizeUrl() throws InterruptedException {
        Pattern url = Pattern.compile("http\\S+/authorize\\?\\S+");
        waitFor("l'adresse de connexion", () -> url.matcher(console()).find());
        Matcher matcher = url.matcher(console());
        matcher.find();
        return matcher.group();
    }

    /** Fait ce que fait le navigateur : ouvre l'adresse et suit les redirections. */
    public static String browse(String url) throws Exception {
        HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static <T> T onEdt(Callable<T> action) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Ouvre la fenêtre du launcher et attend la fin de la lecture des versions installées. */
    public static LauncherFrame openLauncher() throws Exception {
        LauncherFrame frame = onEdt(() -> {
            LauncherFrame launcherFrame = new LauncherFrame();
            launcherFrame.setVisible(true);
            return launcherFrame;
        });
        // Laisse passer le texte « Chargement... » que le constructeur a posté sur le fil des
        // événements : avant lui, la ligne d'état montre encore son premier texte.
        onEdt(() -> null);
        JLabel status = field(frame, "statusLabel");
        waitFor("la liste des versions installées", () -> !status.getText().startsWith("Chargement"));
        return frame;
    }

    public static void close(Window... windows) throws Exception {
        onEdt(() -> {
            for (Window window : windows) {
                window.dispose();
            }
            return null;
        });
    }

    /** Attend la boîte affichée qui porte ce titre. */
    public static JDialog waitForDialog(String title) throws InterruptedException {
        waitFor("la boîte « " + title + " »", () -> findDialog(title) != null);
        return findDialog(title);
    }

    private static JDialog findDialog(String title) {
        return (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                .findFirst().orElse(null);
    }
}
