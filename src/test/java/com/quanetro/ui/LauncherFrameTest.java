package com.quanetro.ui;

import com.quanetro.stubs.StandInServer;

import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.quanetro.TestSupport.close;
import static com.quanetro.TestSupport.field;
import static com.quanetro.TestSupport.installFakeVersion;
import static com.quanetro.TestSupport.onEdt;
import static com.quanetro.TestSupport.openLauncher;
import static com.quanetro.TestSupport.startStandIns;
import static com.quanetro.TestSupport.waitFor;
import static com.quanetro.TestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LauncherFrameTest {

    @TempDir
    static Path home;
    static StandInServer standIns;
    static LauncherFrame frame;

    @BeforeAll
    static void openWindow() throws Exception {
        // B is installed before A, so the sorted-list test proves the frame sorts the versions. C
        // is installed with false and is expected to stay out of the list, which holds only two
        // items.
        installFakeVersion(home, "B", true);
        installFakeVersion(home, "A", true);
        installFakeVersion(home, "C", false);
        standIns = startStandIns(home);
        frame = openLauncher();
    }

    @AfterAll
    static void closeWindow() throws Exception {
        close(frame);
        standIns.stop();
    }

    @Test
    void windowListsTheInstalledVersionsSorted() throws Exception {
        JComboBox<String> versions = field(frame, "versionComboBox");
        JLabel status = field(frame, "statusLabel");

        assertEquals("Le Launcher du PEDALO", frame.getTitle());
        assertEquals(2, versions.getItemCount());
        assertEquals("A", versions.getItemAt(0));
        assertEquals("B", versions.getItemAt(1));
        assertTrue(versions.isEnabled());
        assertTrue(status.getText().contains("2 version(s) installée(s)"));
    }

    @Test
    void withoutInstalledVersionsTheChoiceIsOff() throws Exception {
        // user.home is a JVM-wide property. Pointing it at the missing vide folder makes this
        // launcher see no versions, and the finally block must restore it so that launchers opened
        // by other tests read the shared home again.
        System.setProperty("user.home", home.resolve("vide").toString());
        LauncherFrame empty = openLauncher();
        try {
            JComboBox<String> versions = field(empty, "versionComboBox");
            JButton download = field(empty, "downloadButton");

            assertEquals("Aucune version installée", versions.getItemAt(0));
            assertFalse(versions.isEnabled());
            assertFalse(download.isEnabled());
        } finally {
            System.setProperty("user.home", home.toString());
            close(empty);
        }
    }

    @Test
    void installedVersionOffersARedownload() throws Exception {
        JButton download = field(frame, "downloadButton");

        assertEquals("🔄 Retelecharger (Téléchargée (0 MB))", download.getText());
    }

    @Test
    void failedDownloadShowsAnErrorBox() throws Exception {
        // A separate window keeps the failed download and its dialog from changing the shared
        // frame that the other tests read.
        LauncherFrame other = openLauncher();
        JButton download = field(other, "downloadButton");
        JLabel status = field(other, "statusLabel");

        onEdt(() -> {
            download.doClick();
            return null;
        });
        JDialog error = waitForDialog("Erreur de Téléchargement");

        assertTrue(status.getText().contains("Echec du telechargement"));
        close(error);
        // The test waits for the button to be enabled again by polling, not by asserting at once,
        // because the button may be re-enabled some time after the dialog closes.
        waitFor("le bouton de nouveau actif", download::isEnabled);
        close(other);
    }
}
