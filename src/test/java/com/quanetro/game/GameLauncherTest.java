/*
 * Checks GameLauncher against the StandInServer, whose manifest and files the tests replace in its
 * files map and restore in finally blocks. The home folder and the server are per class, so a
 * version downloaded by one test stays on disk for the others.
 */
package com.quanetro.game;

import com.quanetro.model.Account;
import com.quanetro.stubs.StandInServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.quanetro.TestSupport.clearConsole;
import static com.quanetro.TestSupport.console;
import static com.quanetro.TestSupport.startStandIns;
import static com.quanetro.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GameLauncherTest {

    private static final String TOKEN = "jeton-minecraft-secret";
    /**
     * Distinct token value so the launch test can search captured output for it.
     */
    private static final Account STEVE = new Account("Steve", "0123456789abcdef0123456789abcdef", TOKEN);

    @TempDir
    static Path home;
    static StandInServer standIns;

    @BeforeAll
    static void setUp() throws Exception {
        standIns = startStandIns(home);
    }

    @AfterAll
    static void stopStandIns() {
        standIns.stop();
    }

    /**
     * Layout .minecraft/versions/ID/ID.ext, the same as in installFakeVersion.
     */
    private static Path versionFile(String id, String extension) {
        return home.resolve(".minecraft/versions/" + id + "/" + id + extension);
    }

    @Test
    void versionsAreSortedByTypeInManifestOrder() {
        GameLauncher launcher = new GameLauncher();
        // Each type keeps the manifest order, while getAvailableVersions joins the types in
        // release, snapshot, beta, alpha order.
        Map<String, List<String>> byType = launcher.getAvailableVersionsByType();

        assertEquals(List.of("1.21.6", "1.21.5"), byType.get("release"));
        assertEquals(List.of("25w21a", "25w20a"), byType.get("snapshot"));
        assertEquals(List.of("b1.8.1", "b1.7.3"), byType.get("old_beta"));
        assertEquals(List.of("a1.2.6", "a1.1.2"), byType.get("old_alpha"));
        assertEquals(List.of("1.21.6", "1.21.5", "25w21a", "25w20a", "b1.8.1", "b1.7.3", "a1.2.6", "a1.1.2"),
                launcher.getAvailableVersions());
    }

    @Test
    void unreadableManifestFallsBackToMainReleases() {
        // Without the manifest the launcher falls back to its own list of releases, and types it
        // has nothing for come back as empty lists, not null.
        byte[] manifest = standIns.files.remove(StandInServer.MANIFEST_PATH);
        try {
            Map<String, List<String>> byType = new GameLauncher().getAvailableVersionsByType();

            assertEquals(List.of("1.21.6", "1.21.5", "1.21.4", "1.21.3", "1.21.1", "1.20.1"), byType.get("release"));
            assertTrue(byType.get("snapshot").isEmpty());
        } finally {
            standIns.files.put(StandInServer.MANIFEST_PATH, manifest);
        }
    }

    @Test
    void downloadFetchesJsonJarAndTheLibrariesOfThisSystem() {
        GameLauncher launcher = new GameLauncher();
        // Status goes from Non téléchargée to a size in whole megabytes, 0 for these small files.
        assertEquals("Non téléchargée", launcher.getVersionStatus("1.21.5"));

        assertTrue(launcher.downloadVersion("1.21.5"));

        assertTrue(Files.exists(versionFile("1.21.5", ".json")));
        assertTrue(Files.exists(versionFile("1.21.5", ".jar")));
        Path libraries = home.resolve(".minecraft/libraries/com/quanetro");
        assertTrue(Files.exists(libraries.resolve("outils/1.0/outils-1.0.jar")));
        // One library is fetched and the other is skipped, so the library list is filtered per
        // system rather than taken whole.
        assertFalse(Files.exists(libraries.resolve("macos/1.0/macos-1.0.jar")));
        assertEquals("Téléchargée (0 MB)", launcher.getVersionStatus("1.21.5"));
    }

    @Test
    void clientJarWithWrongSha1IsRejectedAndDeleted() {
        String path = "/client/25w20a.jar";
        byte[] original = standIns.files.get(path);
        byte[] corrupted = original.clone();
        // Flipping one bit keeps the size unchanged, so only the SHA-1 comparison can catch the
        // change.
        corrupted[corrupted.length / 2] ^= 1;
        standIns.files.put(path, corrupted);
        try {
            GameLauncher launcher = new GameLauncher();

            assertFalse(launcher.downloadVersion("25w20a"));
            assertFalse(Files.exists(versionFile("25w20a", ".jar")));
            // The rejected jar is deleted, so the version reads as not downloaded again.
            assertEquals("Non téléchargée", launcher.getVersionStatus("25w20a"));
        } finally {
            standIns.files.put(path, original);
        }
    }

    @Test
    void libraryCutOffMidwayLeavesNoPartialFile() throws Exception {
        String jsonPath = "/v1/packages/b1.8.1.json";
        byte[] original = standIns.files.get(jsonPath);
        // Port 0 picks a free port; a backlog of 1 fits the single connection the launcher opens.
        try (ServerSocket cutOff = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Un serveur qui envoie le début de la librairie puis ferme la connexion
            new Thread(() -> {
                try (Socket client = cutOff.accept()) {
                    // Reads the request once, then announces a chunk of 0x100 bytes and sends only
                    // five before closing, so the body ends early.
                    client.getInputStream().read(new byte[8192]);
                    client.getOutputStream().write(
                            "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\ndebut".getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }).start();
            // The version JSON now lists one library whose URL points at this cutting server.
            standIns.files.put(jsonPath, ("{\"libraries\": [{\"downloads\": {\"artifact\": {\"url\": \"http://127.0.0.1:"
                    + cutOff.getLocalPort() + "/coupee.jar\", \"path\": \"com/quanetro/coupee/1.0/coupee-1.0.jar\"}}}]}")
                    .getBytes(StandardCharsets.UTF_8));

            assertFalse(new GameLauncher().downloadVersion("b1.8.1"));
            assertFalse(Files.exists(home.resolve(".minecraft/libraries/com/quanetro/coupee/1.0/coupee-1.0.jar")));
        } finally {
            standIns.files.put(jsonPath, original);
        }
    }

    @Test
    void launchJoinsTheGivenServerWithoutPrintingTheToken() throws Exception {
        GameLauncher launcher = new GameLauncher();
        assertTrue(launcher.downloadVersion("1.21.6"));
        // Cleared after the download so the checks below only see output from the launches.
        clearConsole();

        launcher.setServerInfo("play.pedalo.test", "25570");
        assertTrue(launcher.launchGame("1.21.6", STEVE));
        waitFor("la ligne du jeu", () -> console().contains(
                "[MINECRAFT] Joueur Steve - version 1.21.6 - serveur play.pedalo.test:25570 - assets 26"));

        // A fresh launcher without setServerInfo uses the default server on port 25565.
        assertTrue(new GameLauncher().launchGame("1.21.6", STEVE));
        waitFor("la ligne du jeu sur le serveur par défaut", () -> console().contains(
                "[MINECRAFT] Joueur Steve - version 1.21.6 - serveur play.example:25565"));

        // The raw token must appear nowhere in output, while the mask shows the launcher printed a
        // hidden form instead.
        assertFalse(console().contains(TOKEN));
        assertTrue(console().contains("********"));
    }

    @Test
    void launchRefusesAVersionThatIsNotDownloaded() {
        // No test in this class downloads a1.1.2, so the launch is refused.
        assertFalse(new GameLauncher().launchGame("a1.1.2", STEVE));
    }

    @Test
    void oldVersionsGetTheirMinecraftArgumentsFilledIn() throws Exception {
        GameLauncher launcher = new GameLauncher();
        assertTrue(launcher.downloadVersion("b1.7.3"));
        clearConsole();

        assertTrue(launcher.launchGame("b1.7.3", STEVE));

        waitFor("la ligne du jeu", () -> console().contains("[MINECRAFT] Joueur Steve - version b1.7.3 - serveur"));
        // No ${ left in output means every placeholder of the old argument format was filled in.
        assertFalse(console().contains("${"));
    }
}
