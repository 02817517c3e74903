/*
 * Shows a modal window that asks the GameLauncher for every version grouped by type and lists them
 * in a tree, with one category node per non-empty type. The user can download a chosen version or
 * confirm it as the default. The constructor builds the widgets, lays them out, wires the
 * listeners and starts a background load. Worker threads call the launcher and hand each result
 * back to the Swing event thread with invokeLater, where the tree, status label, progress bar and
 * button states are changed. Installing asks for confirmation, records the name and then runs the
 * same download path.
 */
package com.quanetro.ui;

import com.quanetro.game.GameLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * Owns the tree model that each load rebuilds. A failed fetch leaves the previous tree in place,
 * because the tree is only rebuilt in the success branch. The dialog is modal to its parent frame.
 */
public class VersionsTabDialog extends JDialog {
    /**
     * Source of the version lists, the per-version status text and the blocking download call. It
     * is used both from the event thread (status lookups) and from worker threads (fetch and
     * download).
     */
    private GameLauncher gameLauncher;
    private JTree versionsTree;
    private DefaultTreeModel treeModel;
    private JButton downloadButton;
    private JButton installButton;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    // Version confirmée par « Installer », que la fenêtre principale choisit ensuite
    private String defaultVersion;
    
    /**
     * Call order matters: initializeComponents must create the tree, buttons, label and progress
     * bar before setupLayout places them and setupEventListeners attaches to them, since those
     * fields are null until then. loadAllVersions only starts a thread, so the constructor returns
     * without waiting for the version fetch.
     */
    public VersionsTabDialog(JFrame parent, GameLauncher gameLauncher) {
        super(parent, "Toutes les Versions Minecraft", true);
        this.gameLauncher = gameLauncher;
        
        initializeComponents();
        setupLayout();
        setupEventListeners();
        loadAllVersions();
        
        setSize(850, 650);
        setLocationRelativeTo(parent);
        setResizable(true);
    }
    
    /**
     * The root is hidden and root handles are shown, so the category nodes appear as top-level
     * collapsible rows. Single selection means getLastSelectedPathComponent always refers to the
     * one selected node.
     */
    private void initializeComponents() {
        // Fond sombre moderne
        getContentPane().setBackground(new Color(17, 24, 39));
        
        // Arbre des versions
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("Versions Minecraft");
        treeModel = new DefaultTreeModel(root);
        versionsTree = new JTree(treeModel);
        versionsTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        versionsTree.setShowsRootHandles(true);
        versionsTree.setRootVisible(false);
        versionsTree.setBackground(new Color(31, 41, 55));
        versionsTree.setForeground(new Color(243, 244, 246));
        versionsTree.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        versionsTree.setRowHeight(25);
        versionsTree.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // Boutons modernisés
        downloadButton = new JButton("📥 Télécharger");
        // Both action buttons start disabled. Only the selection listener or the end of a download
        // turns them back on.
        downloadButton.setEnabled(false);
        styleModernButton(downloadButton, new Color(34, 197, 94), new Color(22, 163, 74));
        downloadButton.setPreferredSize(new Dimension(160, 45));
        downloadButton.setToolTipText("Télécharger la version sélectionnée");
        
        installButton = new JButton("⚡ Installer");
        installButton.setEnabled(false);
        styleModernButton(installButton, new Color(37, 99, 235), new Color(29, 78, 216));
        installButton.setPreferredSize(new Dimension(140, 45));
        installButton.setToolTipText("Installer et définir comme version par défaut");
        
        JButton refreshButton = new JButton("🔄 Actualiser");
        styleModernButton(refreshButton, new Color(75, 85, 99), new Color(55, 65, 81));
        refreshButton.setPreferredSize(new Dimension(130, 45));
        refreshButton.addActionListener(e -> loadAllVersions());
        refreshButton.setToolTipText("Actualiser la liste des versions");
        
        JButton closeButton = new JButton("✖ Fermer");
        styleModernButton(closeButton, new Color(220, 38, 38), new Color(185, 28, 28));
        closeButton.setPreferredSize(new Dimension(110, 45));
        closeButton.addActionListener(e -> dispose());
        
        // Barre de progression moderne
        progressBar = new JProgressBar();
        // Hidden until a download starts. It is made indeterminate there because downloadVersion
        // returns only a success flag, so there is no fraction to show.
        progressBar.setStringPainted(true);
        progressBar.setVisible(false);
        progressBar.setBackground(new Color(31, 41, 55));
        progressBar.setForeground(new Color(34, 197, 94));
        
        // Label de statut
        statusLabel = new JLabel("Chargement des versions...");
        statusLabel.setForeground(new Color(156, 163, 175));
        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
    }
    
    /**
     * The hover listener captures both colours, so leaving the button restores exactly the colour
     * passed in here. Focus and border painting are switched off so the flat background colour
     * fills the whole button.
     */
    private void styleModernButton(JButton button, Color bgColor, Color hoverColor) {
        button.setBackground(bgColor);
        button.setForeground(Color.WHITE);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        button.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        button.setBorder(BorderFactory.createEmptyBorder(8, 16, 8, 16));
        
        // Effet hover moderne
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                button.setBackground(hoverColor);
            }
            
            @Override
            public void mouseExited(MouseEvent evt) {
                button.setBackground(bgColor);
            }
        });
    }
    
    /**
     * The main panel holds the header (north), the scrolling tree (center) and the buttons
     * (south). It sits in the center of contentPanel with the status row below it, so the status
     * line stays at the bottom edge, outside the 20-pixel padding.
     */
    private void setupLayout() {
        setLayout(new BorderLayout(10, 10));
        
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBackground(new Color(17, 24, 39));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // En-tête avec design moderne
        JLabel headerLabel = new JLabel("📦 Télécharger toutes les versions Minecraft", JLabel.CENTER);
        headerLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
        headerLabel.setForeground(new Color(147, 197, 253));
        headerLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 10, 0));
        
        JLabel descLabel = new JLabel("<html><center><b>Explorez toutes les versions disponibles</b><br/>" +
                                    "<span style='color: #10B981;'>🟢 Versions Stables</span> • " +
                                    "<span style='color: #F59E0B;'>🟡 Snapshots</span> • " +
                                    "<span style='color: #3B82F6;'>🔵 Betas</span> • " +
                                    "<span style='color: #8B5CF6;'>🟣 Alphas</span></center></html>");
        descLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        descLabel.setForeground(new Color(209, 213, 219));
        descLabel.setHorizontalAlignment(JLabel.CENTER);
        
        JPanel headerPanel = new JPanel(new BorderLayout(5, 5));
        headerPanel.setBackground(new Color(17, 24, 39));
        headerPanel.add(headerLabel, BorderLayout.CENTER);
        headerPanel.add(descLabel, BorderLayout.SOUTH);
        
        // Arbre avec design moderne
        JScrollPane treeScrollPane = new JScrollPane(versionsTree);
        treeScrollPane.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(75, 85, 99), 2),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)
        ));
        treeScrollPane.setPreferredSize(new Dimension(750, 420));
        treeScrollPane.getViewport().setBackground(new Color(31, 41, 55));
        treeScrollPane.getVerticalScrollBar().setBackground(new Color(31, 41, 55));
        treeScrollPane.getHorizontalScrollBar().setBackground(new Color(31, 41, 55));
        
        // Panel de boutons moderne
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.setBackground(new Color(17, 24, 39));
        buttonPanel.add(downloadButton);
        buttonPanel.add(installButton);
        // Inside the double-brace initializer, `this` is the new anonymous JButton, so
        // styleModernButton styles that button. loadAllVersions and dispose still resolve to the
        // enclosing dialog's methods.
        buttonPanel.add(new JButton("Actualiser") {{
            styleModernButton(this, new Color(75, 85, 99), new Color(55, 65, 81));
            setPreferredSize(new Dimension(100, 40));
            addActionListener(e -> loadAllVersions());
        }});
        buttonPanel.add(new JButton("Fermer") {{
            styleModernButton(this, new Color(220, 38, 38), new Color(185, 28, 28));
            setPreferredSize(new Dimension(80, 40));
            addActionListener(e -> dispose());
        }});
        
        // Panel de statut moderne
        JPanel statusPanel = new JPanel(new BorderLayout(5, 5));
        statusPanel.setBackground(new Color(17, 24, 39));
        // The label sits WEST and the bar CENTER, so a visible bar takes all the width left over
        // beside the label.
        statusPanel.add(statusLabel, BorderLayout.WEST);
        statusPanel.add(progressBar, BorderLayout.CENTER);
        
        mainPanel.add(headerPanel, BorderLayout.NORTH);
        mainPanel.add(treeScrollPane, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        contentPanel.add(statusPanel, BorderLayout.SOUTH);
        
        add(contentPanel);
    }
    
    private void setupEventListeners() {
        // A node counts as a version only if it is a non-root leaf whose text has no " (".
        // Category labels are built as, for example, "🟡 Snapshots (12)", so they fail this test
        // even when they have no children and are therefore leaves. Any other selection, including
        // a cleared one, disables both buttons.
        versionsTree.addTreeSelectionListener(e -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) versionsTree.getLastSelectedPathComponent();
            if (node != null && node.isLeaf() && !node.isRoot()) {
                String versionName = node.getUserObject().toString();
                // Vérifier si c'est une version valide (pas un nœud de catégorie)
                if (!versionName.contains(" (") && !versionName.equals("Versions Minecraft")) {
                    downloadButton.setEnabled(true);
                    installButton.setEnabled(true);
                    updateVersionInfo(versionName);
                } else {
                    downloadButton.setEnabled(false);
                    installButton.setEnabled(false);
                }
            } else {
                downloadButton.setEnabled(false);
                installButton.setEnabled(false);
            }
        });
        
        // These listeners only forward to the private methods, which read the current tree
        // selection themselves.
        downloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                downloadSelectedVersion();
            }
        });
        
        installButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                installSelectedVersion();
            }
        });
    }
    
    /**
     * Buttons are disabled first because the tree is about to be rebuilt and the old selection
     * will point to removed nodes. The fetch runs on a new thread so the event thread stays
     * responsive. Both outcomes are posted back with invokeLater, since Swing components are
     * changed only on the event thread. Inside those lambdas `this` is the dialog, which becomes
     * the parent of the error box.
     */
    private void loadAllVersions() {
        statusLabel.setText("Chargement des versions depuis Mojang...");
        downloadButton.setEnabled(false);
        installButton.setEnabled(false);
        
        new Thread(() -> {
            try {
                Map<String, List<String>> versionsByType = gameLauncher.getAvailableVersionsByType();
                SwingUtilities.invokeLater(() -> {
                    populateVersionTree(versionsByType);
                    statusLabel.setText("Versions chargées avec succès - Sélectionnez une version pour la télécharger");
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Erreur lors du chargement des versions");
                    DarkThemeUtils.showDarkOptionPane(this,
                        "Erreur lors du chargement des versions :\n" + e.getMessage(),
                        "Erreur",
                        JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }
    
    /**
     * Expects the map to hold lists under "release", "snapshot", "old_beta" and "old_alpha", since
     * each is read with get and isEmpty without a null check. An empty list leaves that category
     * out. Categories are added in this fixed order, and each label ends with its count in
     * parentheses, which is what the selection listener uses to tell categories from versions.
     * Example: 3 releases give "🟢 Versions Stables (3)" with three leaves in list order.
     */
    private void populateVersionTree(Map<String, List<String>> versionsByType) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
        // Clearing the children before adding makes each refresh replace the categories instead of
        // appending duplicates.
        root.removeAllChildren();
        
        // Versions stables avec style moderne
        if (!versionsByType.get("release").isEmpty()) {
            DefaultMutableTreeNode releaseNode = new DefaultMutableTreeNode("🟢 Versions Stables (" + versionsByType.get("release").size() + ")");
            for (String version : versionsByType.get("release")) {
                releaseNode.add(new DefaultMutableTreeNode(version));
            }
            root.add(releaseNode);
        }
        
        // Snapshots avec style moderne
        if (!versionsByType.get("snapshot").isEmpty()) {
            DefaultMutableTreeNode snapshotNode = new DefaultMutableTreeNode("🟡 Snapshots (" + versionsByType.get("snapshot").size() + ")");
            for (String version : versionsByType.get("snapshot")) {
                snapshotNode.add(new DefaultMutableTreeNode(version));
            }
            root.add(snapshotNode);
        }
        
        // Versions beta avec style moderne
        if (!versionsByType.get("old_beta").isEmpty()) {
            DefaultMutableTreeNode betaNode = new DefaultMutableTreeNode("🔵 Versions Beta (" + versionsByType.get("old_beta").size() + ")");
            for (String version : versionsByType.get("old_beta")) {
                betaNode.add(new DefaultMutableTreeNode(version));
            }
            root.add(betaNode);
        }
        
        // Versions alpha avec style moderne
        if (!versionsByType.get("old_alpha").isEmpty()) {
            DefaultMutableTreeNode alphaNode = new DefaultMutableTreeNode("🟣 Versions Alpha (" + versionsByType.get("old_alpha").size() + ")");
            for (String version : versionsByType.get("old_alpha")) {
                alphaNode.add(new DefaultMutableTreeNode(version));
            }
            root.add(alphaNode);
        }
        
        // reload tells the JTree that the whole structure under the root changed; without it the
        // view would keep showing the removed nodes.
        treeModel.reload();
        
        // Développer tous les nœuds
        for (int i = 0; i < versionsTree.getRowCount(); i++) {
            versionsTree.expandRow(i);
        }
    }
    
    /**
     * Runs on the event thread for each selected version, so the launcher's status lookup is
     * synchronous. The status must not be null because startsWith is called on it. A status
     * beginning with "Non téléchargée" is replaced by a fixed ready-to-download message; any other
     * text is shown as returned, so a status S for "1.20.1" becomes "Version 1.20.1 - S".
     */
    private void updateVersionInfo(String versionName) {
        String status = gameLauncher.getVersionStatus(versionName);
        if (status.startsWith("Non téléchargée")) {
            statusLabel.setText("Version " + versionName + " - Non installée, prête à télécharger");
        } else {
            statusLabel.setText("Version " + versionName + " - " + status);
        }
    }
    
    /**
     * Reads the selection again instead of taking a parameter, so the same code serves both the
     * download button and installSelectedVersion. Only the leaf test is repeated here; it relies
     * on the buttons being enabled only for version leaves.
     */
    private void downloadSelectedVersion() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) versionsTree.getLastSelectedPathComponent();
        if (node != null && node.isLeaf()) {
            String versionName = node.getUserObject().toString();
            
            // While the worker runs, the buttons are disabled and the indeterminate bar is shown.
            // Selecting another version leaf re-enables them through the selection listener.
            downloadButton.setEnabled(false);
            installButton.setEnabled(false);
            progressBar.setVisible(true);
            progressBar.setIndeterminate(true);
            statusLabel.setText("Téléchargement de " + versionName + " en cours...");
            
            new Thread(() -> {
                try {
                    // downloadVersion blocks this worker thread. Its boolean result and the
                    // captured versionName are read by the event-thread lambda. Both outcomes hide
                    // the bar and re-enable the buttons before reporting.
                    boolean success = gameLauncher.downloadVersion(versionName);
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setVisible(false);
                        downloadButton.setEnabled(true);
                        installButton.setEnabled(true);
                        
                        if (success) {
                            statusLabel.setText("Téléchargement de " + versionName + " terminé avec succès!");
                            DarkThemeUtils.showDarkOptionPane(this,
                                "Version " + versionName + " téléchargée avec succès!\n" +
                                "Vous pouvez maintenant la lancer depuis l'interface principale.",
                                "Téléchargement Réussi",
                                JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            statusLabel.setText("Erreur lors du téléchargement de " + versionName);
                            DarkThemeUtils.showDarkOptionPane(this,
                                "Erreur lors du téléchargement de " + versionName + "\n" +
                                "Vérifiez votre connexion Internet et réessayez.",
                                "Erreur de Téléchargement",
                                JOptionPane.ERROR_MESSAGE);
                        }
                    });
                } catch (Exception e) {
                    SwingUtilities.invokeLater(() -> {
                        progressBar.setVisible(false);
                        downloadButton.setEnabled(true);
                        installButton.setEnabled(true);
                        statusLabel.setText("Erreur lors du téléchargement");
                        DarkThemeUtils.showDarkOptionPane(this,
                            "Erreur lors du téléchargement :\n" + e.getMessage(),
                            "Erreur",
                            JOptionPane.ERROR_MESSAGE);
                    });
                }
            }).start();
        }
    }
    
    /**
     * The confirmation is asked on the event thread before anything changes. Only YES stores the
     * name in defaultVersion, and it does so before downloadSelectedVersion starts, so the field
     * holds the name whatever the download outcome. Any other result leaves both the field and the
     * tree untouched.
     */
    private void installSelectedVersion() {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) versionsTree.getLastSelectedPathComponent();
        if (node != null && node.isLeaf()) {
            String versionName = node.getUserObject().toString();
            
            int result = DarkThemeUtils.showDarkConfirmDialog(this,
                "Voulez-vous télécharger et définir " + versionName + " comme version par défaut ?",
                "Installation et Configuration",
                JOptionPane.YES_NO_OPTION);
            
            if (result == JOptionPane.YES_OPTION) {
                defaultVersion = versionName;
                downloadSelectedVersion();
            }
        }
    }

    /**
     * Returns null until a version has been confirmed through the install prompt. After several
     * confirmations it returns the most recent one.
     */
    public String getDefaultVersion() {
        return defaultVersion;
    }
}
