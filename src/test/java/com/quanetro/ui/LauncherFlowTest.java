/*
 * Drives the Swing launcher as a player would, with one LauncherFrame opened for the whole class
 * over the StandInServer and 1.21.6 downloaded beforehand. Tests reach private components by field
 * name, press buttons later on the event thread so a modal dialog does not block them, and answer
 * dialogs by setting the option pane's value. The frame and home are shared, so a version
 * installed by one test stays installed for the others, and each test closes the dialogs it opens.
 */
package com.quanetro.ui;

import com.quanetro.game.GameLauncher;
import com.quanetro.stubs.StandInServer;

import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.quanetro.TestSupport.browse;
import static com.quanetro.TestSupport.clearConsole;
import static com.quanetro.TestSupport.close;
import static com.quanetro.TestSupport.console;
import static com.quanetro.TestSupport.field;
import static com.quanetro.TestSupport.onEdt;
import static com.quanetro.TestSupport.openLauncher;
import static com.quanetro.TestSupport.startStandIns;
import static com.quanetro.TestSupport.waitFor;
import static com.quanetro.TestSupport.waitForAuthorizeUrl;
import static com.quanetro.TestSupport.waitForDialog;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Les parcours d'un joueur dans la fenêtre, contre les stand-ins. */
class LauncherFlowTest {

    @TempDir
    static Path home;
    static StandInServer standIns;
    static LauncherFrame frame;

    @BeforeAll
    static void openWindow() throws Exception {
        standIns = startStandIns(home);
        // Downloaded before the frame opens so the main list already holds 1.21.6 on its first
        // read.
        assertTrue(new GameLauncher().downloadVersion("1.21.6"));
        frame = openLauncher();
    }

    @AfterAll
    static void closeWindow() throws Exception {
        close(frame);
        standIns.stop();
    }

    private static void click(JButton button) {
        // Plus tard sur le thread graphique : le clic peut ouvrir une boîte modale
        SwingUtilities.invokeLater(button::doClick);
    }

    /**
     * The pane is the dialog's first content component; setting its value closes the dialog built
     * by createDialog and becomes the answer showDarkConfirmDialog returns.
     */
    private static void answer(JDialog box, int option) throws Exception {
        onEdt(() -> {
            ((JOptionPane) box.getContentPane().getComponent(0)).setValue(option);
            return null;
        });
    }

    @Test
    void signInThenJoinThePedaloServer() throws Exception {
        JLabel user = field(frame, "userLabel");
        JButton launch = field(frame, "launchButton");
        JLabel status = field(frame, "statusLabel");
        JComboBox<?> versions = field(frame, "versionComboBox");
        // Selects the version downloaded in setup so the launch uses it.
        onEdt(() -> {
            versions.setSelectedItem("1.21.6");
            return null;
        });
        clearConsole();

        // The login button starts the sign-in; the test then acts as the browser once the address
        // is printed.
        click(field(frame, "loginButton"));
        browse(waitForAuthorizeUrl());

        // The player label and the launch button are awaited separately, since each changes on its
        // own.
        waitFor("le joueur connecté", () -> "👤 Steve".equals(user.getText()));
        waitFor("le bouton de lancement actif", launch::isEnabled);
        click(launch);
        waitFor("la ligne du jeu", () -> console().contains(
                "[MINECRAFT] Joueur Steve - version 1.21.6 - serveur mc-server.example:25565"));
        waitFor("le statut de connexion", () -> status.getText().contains("Connexion au serveur PEDALO réussie"));
    }

    @Test
    void redownloadFromTheMainWindow() throws Exception {
        JLabel status = field(frame, "statusLabel");

        click(field(frame, "downloadButton"));

        // Matched exactly, unaccented, as the window writes it.
        waitFor("la fin du téléchargement", () -> status.getText().equals("[OK] Telechargement termine avec succes !"));
    }

    private static VersionsTabDialog openVersionsDialog() throws Exception {
        click(field(frame, "versionsButton"));
        VersionsTabDialog dialog = (VersionsTabDialog) waitForDialog("Toutes les Versions Minecraft");
        JLabel status = field(dialog, "statusLabel");
        // The tree is filled after the dialog shows, so the test waits for the loaded status
        // first.
        waitFor("l'arbre des versions", () -> status.getText().startsWith("Versions chargées"));
        return dialog;
    }

    /** Ferme la fenêtre des versions et attend que la fenêtre principale ait relu sa liste. */
    private static void closeVersionsDialog(Window... windows) throws Exception {
        // Blanking the status first makes the wait below see a fresh reread caused by closing, not
        // text left from an earlier one.
        JLabel status = field(frame, "statusLabel");
        onEdt(() -> {
            status.setText("");
            return null;
        });
        close(windows);
        waitFor("la liste principale relue", () -> status.getText().contains("version(s) installée(s)"));
    }

    /**
     * Flattens the two tree levels, indenting versions by two spaces under their category, so the
     * whole tree compares as one list.
     */
    private static List<String> tree(JTree tree) {
        List<String> lines = new ArrayList<>();
        for (Object category : Collections.list(((DefaultMutableTreeNode) tree.getModel().getRoot()).children())) {
            lines.add(category.toString());
            for (Object version : Collections.list(((DefaultMutableTreeNode) category).children())) {
                lines.add("  " + version);
            }
        }
        return lines;
    }

    private static void select(VersionsTabDialog dialog, String version) throws Exception {
        JTree tree = field(dialog, "versionsTree");
        onEdt(() -> {
            // Only visible rows are walked, so a version is found only when its category is
            // expanded; if several rows match, the last one stays selected.
            for (int row = 0; row < tree.getRowCount(); row++) {
                TreePath path = tree.getPathForRow(row);
                if (path.getLastPathComponent().toString().equals(version)) {
                    tree.setSelectionPath(path);
                }
            }
            return null;
        });
    }

    @Test
    void versionsDialogShowsEachTypeWithItsCount() throws Exception {
        VersionsTabDialog dialog = openVersionsDialog();

        // Each category label carries its count, and categories follow the release, snapshot,
        // beta, alpha order.
        assertEquals(Arrays.asList("🟢 Versions Stables (2)", "  1.21.6", "  1.21.5",
                "🟡 Snapshots (2)", "  25w21a", "  25w20a",
                "🔵 Versions Beta (2)", "  b1.8.1", "  b1.7.3",
                "🟣 Versions Alpha (2)", "  a1.2.6", "  a1.1.2"), tree(field(dialog, "versionsTree")));

        closeVersionsDialog(dialog);
    }

    @Test
    void downloadFromTheDialogThenChooseItInTheMainWindow() throws Exception {
        VersionsTabDialog dialog = openVersionsDialog();
        JLabel status = field(dialog, "statusLabel");
        JProgressBar progress = field(dialog, "progressBar");

        select(dialog, "1.21.5");
        assertEquals("Version 1.21.5 - Non installée, prête à télécharger", status.getText());
        // Click and read happen in one event-thread task, so the bar is seen visible before the
        // download ends and hides it.
        assertTrue(onEdt(() -> {
            ((JButton) field(dialog, "downloadButton")).doClick();
            return progress.isVisible();
        }));

        JDialog done = waitForDialog("Téléchargement Réussi");
        assertFalse(progress.isVisible());
        // Closes the success box and the versions dialog together, then waits for the main list to
        // be reread.
        closeVersionsDialog(done, dialog);

        JComboBox<String> versions = field(frame, "versionComboBox");
        assertTrue(((DefaultComboBoxModel<String>) versions.getModel()).getIndexOf("1.21.5") >= 0);
    }

    @Test
    void installFromTheDialogAsksFirst() throws Exception {
        VersionsTabDialog dialog = openVersionsDialog();
        JButton install = field(dialog, "installButton");
        JProgressBar progress = field(dialog, "progressBar");
        select(dialog, "25w21a");

        click(install);
        JDialog confirm = waitForDialog("Installation et Configuration");
        // Answering No must start no download and show no progress.
        answer(confirm, JOptionPane.NO_OPTION);
        waitFor("la boîte fermée", () -> !confirm.isShowing());
        assertFalse(onEdt(progress::isVisible));
        assertEquals("Non téléchargée", new GameLauncher().getVersionStatus("25w21a"));

        click(install);
        answer(waitForDialog("Installation et Configuration"), JOptionPane.YES_OPTION);
        JDialog done = waitForDialog("Téléchargement Réussi");
        assertTrue(new GameLauncher().getVersionStatus("25w21a").startsWith("Téléchargée"));
        closeVersionsDialog(done, dialog);
        // After installing, the main window has the installed version selected.
        assertEquals("25w21a", ((JComboBox<?>) field(frame, "versionComboBox")).getSelectedItem());
    }
}
