/*
 * Builds the launcher's main window as a dark-themed Swing frame with three parts: Microsoft
 * sign-in, a list of installed Minecraft versions with a download button, and a button that starts
 * the game and joins a fixed server. The constructor builds the widgets, lays them out and wires
 * the listeners. It then creates the auth manager and game launcher, and only after that starts
 * the first version scan. Each slow step (disk scan, sign-in, download, launch) runs on its own
 * thread and returns its results to the event thread through invokeLater. The signed-in account is
 * what unlocks launching.
 */
package com.quanetro.ui;

import com.quanetro.auth.ModernAuthManager;
import com.quanetro.game.GameLauncher;
import com.quanetro.model.Account;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Worker threads started in this class change widgets only inside SwingUtilities.invokeLater, so
 * every widget update happens on the event thread.
 */
public class LauncherFrame extends JFrame {
    /**
     * Created in the constructor after the widgets exist, and used only by the sign-in worker in
     * performAuthentication.
     */
    private ModernAuthManager authManager;
    /**
     * Shared by the status query, the download and the launch paths. It must be set before
     * loadAvailableVersions runs, because a reload ends in updateVersionStatus, which queries it.
     */
    private GameLauncher gameLauncher;
    /**
     * Null until a sign-in succeeds, and launchMinecraft refuses to start while it is null. It is
     * written on the sign-in worker thread and read on the event thread.
     */
    private Account currentAccount;
    // Version installée depuis la fenêtre des versions, choisie à chaque relecture de la liste
    private String defaultVersion;
    
    /**
     * Shows red text before sign-in and the username in green after it.
     */
    private JLabel userLabel;
    private JButton loginButton;
    
    /**
     * Holds installed version ids. When none are installed it holds a single placeholder entry and
     * is disabled, and both updateVersionStatus and launchMinecraft treat a disabled box as having
     * no selection.
     */
    private JComboBox<String> versionComboBox;
    /**
     * updateVersionStatus rewrites its text and colours to download, re-download or repair,
     * depending on the selected version's status.
     */
    private JButton downloadButton;
    /**
     * Disabled until a sign-in succeeds, and again while a launch is running.
     */
    private JButton launchButton;
    private JButton versionsButton;
    
    /**
     * Bottom status line where every action writes its progress and outcome.
     */
    private JLabel statusLabel;
    private JLabel serverInfoLabel;
    
    public LauncherFrame() {
        initializeComponents();
        setupLayout();
        setupEventListeners();
        
        authManager = new ModernAuthManager();
        gameLauncher = new GameLauncher();
        
        // Called last because its worker ends in updateVersionStatus, which needs gameLauncher set
        // on the line above.
        loadAvailableVersions();
    }
    
    private void initializeComponents() {
        setTitle("Le Launcher du PEDALO");
        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(700, 650);
        setLocationRelativeTo(null);
        setResizable(true);
        setMinimumSize(new Dimension(650, 600));
        
        // Must run before any widget below is created, because a component reads UIManager
        // defaults when it builds its look. The defaults are application-wide, so option panes and
        // other windows created later pick them up too.
        setupModernTheme();
        
        userLabel = new JLabel("Non connecte");
        userLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
        userLabel.setForeground(new Color(239, 68, 68));
        userLabel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        userLabel.setOpaque(true);
        userLabel.setBackground(new Color(55, 65, 81));
        // This compound border replaces the padding-only border set three lines above.
        userLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(75, 85, 99), 1),
            BorderFactory.createEmptyBorder(8, 12, 8, 12)
        ));
        
        loginButton = new JButton("Se connecter à Microsoft");
        styleModernButton(loginButton, new Color(37, 99, 235), new Color(29, 78, 216));
        // The font is set after styling because styleModernButton resets every button to bold 12.
        loginButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));
        loginButton.setPreferredSize(new Dimension(250, 40));
        
        versionComboBox = new JComboBox<>();
        // Stays disabled until a scan finds at least one installed version.
        versionComboBox.setEnabled(false);
        styleModernComboBox(versionComboBox);
        versionComboBox.setPreferredSize(new Dimension(200, 35));
        
        // The text stays "Chargement..." until updateVersionStatus first runs for a selected
        // version.
        downloadButton = new JButton("Chargement...");
        downloadButton.setEnabled(false);
        styleModernButton(downloadButton, new Color(249, 115, 22), new Color(234, 88, 12));
        downloadButton.setPreferredSize(new Dimension(150, 35));
        
        launchButton = new JButton("🚀 REJOINDRE LE SERVEUR PEDALO");
        launchButton.setEnabled(false);
        styleModernButton(launchButton, new Color(34, 197, 94), new Color(22, 163, 74));
        launchButton.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        launchButton.setPreferredSize(new Dimension(300, 50));
        
        // Set after styleModernButton so this green outline replaces the border that method
        // installs. Restyling the launch button later would undo it.
        launchButton.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(74, 222, 128), 2),
            BorderFactory.createEmptyBorder(5, 20, 5, 20)
        ));
        
        versionsButton = new JButton("📦 Toutes les Versions");
        styleModernButton(versionsButton, new Color(99, 102, 241), new Color(79, 70, 229));
        versionsButton.setPreferredSize(new Dimension(150, 35));
        
        serverInfoLabel = new JLabel("🌐 Connexion automatique au serveur : mc-server.example:25565");
        serverInfoLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        serverInfoLabel.setForeground(new Color(34, 197, 94));
        serverInfoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        serverInfoLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(34, 197, 94), 2),
            BorderFactory.createEmptyBorder(10, 15, 10, 15)
        ));
        serverInfoLabel.setOpaque(true);
        // The alpha of 20 out of 255 makes the label only a faint green tint over the dark
        // background.
        serverInfoLabel.setBackground(new Color(21, 128, 61, 20));
        
        statusLabel = new JLabel("🚀 Prêt - Cliquez sur 'Se connecter' pour rejoindre le serveur PEDALO");
        statusLabel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
        statusLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        statusLabel.setForeground(new Color(156, 163, 175));
        statusLabel.setOpaque(true);
        statusLabel.setBackground(new Color(17, 24, 39));
        statusLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(75, 85, 99)),
            BorderFactory.createEmptyBorder(10, 15, 10, 15)
        ));
    }
    
    private void setupModernTheme() {
        getContentPane().setBackground(new Color(17, 24, 39));
        
        // With this default every JPanel created afterwards is dark, which is why the success and
        // error dialogs set white backgrounds explicitly.
        UIManager.put("Panel.background", new Color(17, 24, 39));
        UIManager.put("Label.foreground", new Color(243, 244, 246));
        
        UIManager.put("OptionPane.background", new Color(17, 24, 39));
        UIManager.put("OptionPane.messageForeground", new Color(243, 244, 246));
        UIManager.put("OptionPane.messageBackground", new Color(17, 24, 39));
        
        UIManager.put("Button.background", new Color(55, 65, 81));
        UIManager.put("Button.foreground", new Color(243, 244, 246));
        
        UIManager.put("ComboBox.background", new Color(31, 41, 55));
        UIManager.put("ComboBox.foreground", new Color(243, 244, 246));
        UIManager.put("ComboBox.selectionBackground", new Color(37, 99, 235));
        UIManager.put("ComboBox.selectionForeground", Color.WHITE);
        UIManager.put("ComboBox.buttonBackground", new Color(55, 65, 81));
        UIManager.put("ComboBox.disabledBackground", new Color(55, 65, 81));
        UIManager.put("ComboBox.disabledForeground", new Color(156, 163, 175));
        
        UIManager.put("PopupMenu.background", new Color(31, 41, 55));
        UIManager.put("MenuItem.background", new Color(31, 41, 55));
        UIManager.put("MenuItem.foreground", new Color(243, 244, 246));
        UIManager.put("MenuItem.selectionBackground", new Color(55, 65, 81));
        UIManager.put("MenuItem.selectionForeground", Color.WHITE);
        
        UIManager.put("ScrollBar.background", new Color(31, 41, 55));
        UIManager.put("ScrollBar.thumb", new Color(75, 85, 99));
        UIManager.put("ScrollBar.thumbShadow", new Color(55, 65, 81));
        UIManager.put("ScrollBar.thumbHighlight", new Color(107, 114, 128));
        
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        
        // Adds more combo and list defaults. The List keys also colour the combo box's drop-down
        // list.
        fixComboBoxUIManager();
    }
    
    private void fixComboBoxUIManager() {
        UIManager.put("ComboBox.border", BorderFactory.createEmptyBorder());
        // Putting null removes this key from the defaults instead of storing a colour.
        UIManager.put("ComboBox.borderSelectionColor", null);
        UIManager.put("ComboBox.buttonDarkShadow", new Color(75, 85, 99));
        UIManager.put("ComboBox.buttonHighlight", new Color(107, 114, 128));
        UIManager.put("ComboBox.buttonShadow", new Color(55, 65, 81));
        UIManager.put("ComboBox.focus", new Color(37, 99, 235));
        
        UIManager.put("List.background", new Color(31, 41, 55));
        UIManager.put("List.foreground", new Color(243, 244, 246));
        UIManager.put("List.selectionBackground", new Color(37, 99, 235));
        UIManager.put("List.selectionForeground", Color.WHITE);
        UIManager.put("List.focusCellHighlightBorder", BorderFactory.createEmptyBorder());
    }
    
    /**
     * Can be called again on the same button, as updateVersionStatus does, to change its colours.
     */
    private void styleModernButton(JButton button, Color bgColor, Color hoverColor) {
        button.setBackground(bgColor);
        button.setForeground(Color.WHITE);
        button.setFocusPainted(false);
        button.setBorderPainted(false);
        // This replaces any font set before the call, so callers that want a different font must
        // set it afterwards.
        button.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
        
        button.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(bgColor.brighter(), 1),
            BorderFactory.createEmptyBorder(8, 16, 8, 16)
        ));
        
        // On hover, the background swaps to hoverColor and goes back to bgColor on exit. Any
        // background set elsewhere is lost on the next mouse exit. Restyling replaces the listener
        // of the previous style instead of adding one more.
        MouseListener previousHover = (MouseListener) button.getClientProperty(MouseListener.class);
        if (previousHover != null) {
            button.removeMouseListener(previousHover);
        }
        MouseAdapter hover = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                button.setBackground(hoverColor);
            }
            
            @Override
            public void mouseExited(MouseEvent e) {
                button.setBackground(bgColor);
            }
        };
        // The listener is stored under the MouseListener class as a client-property key so that
        // the next call on this button can find it and remove it.
        button.putClientProperty(MouseListener.class, hover);
        button.addMouseListener(hover);
    }
    
    private void styleModernComboBox(JComboBox<?> comboBox) {
        comboBox.setBackground(new Color(31, 41, 55));
        comboBox.setForeground(new Color(243, 244, 246));
        comboBox.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        
        comboBox.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(75, 85, 99), 1),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        
        comboBox.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, 
                    int index, boolean isSelected, boolean cellHasFocus) {
                // The super call fills in the text and default state first. The colour calls that
                // follow override the look-and-feel choices it made.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                
                if (isSelected) {
                    setBackground(new Color(37, 99, 235));
                    setForeground(Color.WHITE);
                } else {
                    setBackground(new Color(31, 41, 55));
                    setForeground(new Color(243, 244, 246));
                }
                
                // The cell must be opaque, or the background chosen above would not be painted.
                setOpaque(true);
                setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
                return this;
            }
        });
        
        comboBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.FALSE);
        
        comboBox.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Focus gain re-applies the same dark colours set at the top of this method,
                // whatever was set on the box in between.
                comboBox.setBackground(new Color(31, 41, 55));
                comboBox.setForeground(new Color(243, 244, 246));
            }
        });
    }
    
    private JLabel createSectionTitle(String title, String emoji) {
        // Example: ("Authentification", "🔐") gives the text "🔐 Authentification".
        JLabel label = new JLabel(emoji + " " + title);
        label.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        label.setForeground(new Color(147, 197, 253));
        label.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        return label;
    }
    
    private void setupLayout() {
        setLayout(new BorderLayout());
        
        JPanel mainPanel = new JPanel(new GridBagLayout());
        mainPanel.setBackground(new Color(17, 24, 39));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
        // This one constraints object is reused for every cell. Each add copies its current
        // values, and later cells inherit whatever was set last, so gridwidth, fill and insets are
        // reset explicitly wherever a cell needs something else.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 8, 8, 8);
        
        // The grid has two columns and nine rows: 0 auth title, 1 user label and login button, 2
        // separator, 3 versions title, 4 label and combo, 5 download and versions buttons, 6
        // separator, 7 server info, 8 launch button.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        JLabel authTitle = createSectionTitle("Authentification", "🔐");
        mainPanel.add(authTitle, gbc);
        
        gbc.gridy = 1;
        gbc.gridwidth = 1;
        mainPanel.add(userLabel, gbc);
        
        gbc.gridx = 1;
        mainPanel.add(loginButton, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JSeparator separator1 = new JSeparator();
        separator1.setForeground(new Color(75, 85, 99));
        separator1.setBackground(new Color(75, 85, 99));
        // Separators get a wider vertical gap and no side gap. The default insets are restored
        // right after the add so the next cell is unaffected.
        gbc.insets = new Insets(15, 0, 15, 0);
        mainPanel.add(separator1, gbc);
        gbc.insets = new Insets(8, 8, 8, 8);
        
        gbc.gridy = 3;
        gbc.gridwidth = 2;
        // Fill goes back to NONE so the title keeps its natural width instead of stretching like
        // the separator above it.
        gbc.fill = GridBagConstraints.NONE;
        JLabel versionsTitle = createSectionTitle("Gestion des Versions Minecraft", "📦");
        mainPanel.add(versionsTitle, gbc);
        
        gbc.gridy = 4;
        gbc.gridwidth = 1;
        JLabel versionLabel = new JLabel("Version:");
        versionLabel.setForeground(new Color(209, 213, 219));
        versionLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        mainPanel.add(versionLabel, gbc);
        
        gbc.gridx = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(versionComboBox, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 5;
        gbc.fill = GridBagConstraints.NONE;
        mainPanel.add(downloadButton, gbc);
        
        gbc.gridx = 1;
        mainPanel.add(versionsButton, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 6;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        JSeparator separator2 = new JSeparator();
        separator2.setForeground(new Color(75, 85, 99));
        separator2.setBackground(new Color(75, 85, 99));
        gbc.insets = new Insets(15, 0, 15, 0);
        mainPanel.add(separator2, gbc);
        gbc.insets = new Insets(8, 8, 8, 8);
        
        // Rows 7 and 8 keep the two-column span, so the server label and the launch button stretch
        // across the whole width.
        gbc.gridy = 7;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(15, 0, 15, 0);
        mainPanel.add(serverInfoLabel, gbc);
        gbc.insets = new Insets(8, 8, 8, 8);
        
        gbc.gridy = 8;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(20, 0, 10, 0);
        launchButton.setPreferredSize(new Dimension(300, 50));
        mainPanel.add(launchButton, gbc);
        gbc.insets = new Insets(8, 8, 8, 8);
        
        add(mainPanel, BorderLayout.CENTER);
        // In the SOUTH region the status line stays at the bottom edge when the window is resized.
        add(statusLabel, BorderLayout.SOUTH);
    }
    
    private void setupEventListeners() {
        loginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                performAuthentication();
            }
        });
        
        // This listener can fire on programmatic changes too: removeAllItems, the first addItem
        // and setSelectedItem during a reload, not only when the user picks an entry.
        versionComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateVersionStatus();
            }
        });
        
        downloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                downloadSelectedVersion();
            }
        });
        
        launchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                launchMinecraft();
            }
        });
        
        versionsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showAllVersionsDialog();
            }
        });
    }
    
    private void loadAvailableVersions() {
        // The message is queued through invokeLater so this method can be called from any thread,
        // including the constructor's.
        SwingUtilities.invokeLater(() -> {
            statusLabel.setText("Chargement des versions installées...");
        });
        
        // The disk scan runs off the event thread. The list it returns and every widget change go
        // back through invokeLater.
        new Thread(() -> {
            try {
                List<String> versions = getInstalledVersions();
                
                SwingUtilities.invokeLater(() -> {
                    // Clearing the box fires its listener with no selection, and adding the
                    // placeholder fires it while the box is off. updateVersionStatus returns early
                    // on both, so nothing is queried for the empty state.
                    versionComboBox.removeAllItems();
                    if (versions.isEmpty()) {
                        versionComboBox.setEnabled(false);
                        versionComboBox.addItem("Aucune version installée");
                        downloadButton.setEnabled(false);
                        statusLabel.setText("Aucune version installée - Utilisez \"📦 Toutes les Versions\" pour en télécharger");
                    } else {
                        for (String version : versions) {
                            versionComboBox.addItem(version);
                        }
                        versionComboBox.setEnabled(true);
                        downloadButton.setEnabled(true);
                        // On a non-editable box, setSelectedItem leaves the selection unchanged
                        // when defaultVersion is not in the list. In that case the first entry
                        // added, the smallest id, stays selected.
                        if (defaultVersion != null) {
                            versionComboBox.setSelectedItem(defaultVersion);
                        }
                        // This is called explicitly once the list is full so the download button
                        // reflects the selected entry straight away.
                        updateVersionStatus();
                        // Example: three installed versions give "✅ 3 version(s) installée(s) -
                        // Prêt pour l'authentification !".
                        statusLabel.setText("✅ " + versions.size() + " version(s) installée(s) - Prêt pour l'authentification !");
                    }
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    statusLabel.setText("Erreur de chargement des versions installées");
                    DarkThemeUtils.showDarkOptionPane(this, 
                        "Impossible de charger les versions installées :\n\n" + e.getMessage(), 
                        "Erreur de Chargement", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }
    
    private List<String> getInstalledVersions() {
        List<String> versions = new ArrayList<>();
        // Example: with user.home set to /home/u, the folder scanned is
        // /home/u/.minecraft/versions.
        Path versionsDir = Paths.get(System.getProperty("user.home") + "/.minecraft", "versions");
        
        try {
            // A missing folder, or a path that is not a directory, yields an empty list, which the
            // caller shows as the placeholder entry.
            if (!Files.exists(versionsDir) || !Files.isDirectory(versionsDir)) {
                return versions;
            }
            
            // A version counts as installed only when both its jar and its json are present
            try (Stream<Path> entries = Files.list(versionsDir)) {
                entries
                    .filter(path -> Files.isDirectory(path))
                    .forEach(versionDir -> {
                        // Example: a folder "1.20.1" counts only if it holds both "1.20.1.jar" and
                        // "1.20.1.json". A folder with only the json is skipped.
                        String versionId = versionDir.getFileName().toString();
                        Path jarFile = versionDir.resolve(versionId + ".jar");
                        Path jsonFile = versionDir.resolve(versionId + ".json");
                    
                        if (Files.exists(jarFile) && Files.exists(jsonFile)) {
                            versions.add(versionId);
                        }
                    });
            }
                
        } catch (Exception e) {
            // The error is logged and swallowed. Entries collected before the failure are still
            // sorted and returned.
            System.err.println("[ERROR] Erreur lors de la lecture des versions installées: " + e.getMessage());
        }
        
        // This is plain string order, not version order: "1.10" sorts before "1.9" because '1'
        // comes before '9' at the third character.
        versions.sort(String::compareTo);
        return versions;
    }
    
    private void performAuthentication() {
        // The login button is never disabled, so each click starts another worker thread. This
        // lets a stalled browser sign-in be started again.
        statusLabel.setText("🔐 Ouverture du navigateur pour l'authentification Microsoft... (Vous pouvez recliquer si besoin)");
        
        new Thread(() -> {
            try {
                // authenticate blocks this worker until the sign-in finishes or throws.
                Account account = authManager.authenticate();
                // Set on the worker before the UI update is queued, so the account is in place by
                // the time the launch button becomes enabled.
                currentAccount = account;
                
                SwingUtilities.invokeLater(() -> {
                    userLabel.setText("👤 " + account.getUsername());
                    userLabel.setForeground(new Color(34, 197, 94));
                    userLabel.setBackground(new Color(21, 128, 61, 20));
                    loginButton.setText("🔁 Reconnexion");
                    // This is the only place that enables launching. A later failed sign-in leaves
                    // the earlier account and the enabled button as they were.
                    launchButton.setEnabled(true);
                    statusLabel.setText("✅ Authentification réussie - Prêt à rejoindre le serveur PEDALO !");
                });
                
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    // Messages are matched by case-sensitive substring in this order, and the
                    // first match wins. A message containing both "Timeout" and "fermé" gets the
                    // timeout text. A null message, or one that matches none of the substrings,
                    // gets the generic error text.
                    if (e.getMessage() != null && e.getMessage().contains("Timeout")) {
                        statusLabel.setText("⏱️ Navigateur fermé ou délai expiré - Cliquez à nouveau quand vous voulez");
                    } else if (e.getMessage() != null && e.getMessage().contains("fermé")) {
                        statusLabel.setText("🌐 Navigateur fermé - Recliquez pour relancer l'authentification");
                    } else if (e.getMessage() != null && e.getMessage().contains("occupé")) {
                        statusLabel.setText("⚠️ Port occupé - Attendez 2 secondes et recliquez");
                    } else if (e.getMessage() != null && e.getMessage().contains("annulée")) {
                        statusLabel.setText("🔄 Authentification annulée - Recliquez quand vous voulez");
                    } else {
                        statusLabel.setText("❌ Erreur d'authentification - Recliquez pour réessayer");
                    }
                    
                    // The full failure message goes only to standard output. The status line shows
                    // the short text.
                    System.out.println("[INFO] Authentification échouée: " + e.getMessage());
                    System.out.println("[INFO] Vous pouvez recliquer sur le bouton à tout moment pour réessayer");
                });
            }
        }).start();
    }
    
    private void updateVersionStatus() {
        String selectedVersion = (String) versionComboBox.getSelectedItem();
        // Null occurs while the combo box is being cleared or is empty. An off box holds only the
        // placeholder.
        if (selectedVersion == null || !versionComboBox.isEnabled()) return;
        
        String status = gameLauncher.getVersionStatus(selectedVersion);
        
        // Prefixes are matched exactly, including accents and case. A status starting with "Non
        // téléchargée" gets the download style and one starting with "Téléchargée" gets the
        // re-download style. Any other text, even an empty one, gets the repair style with the
        // status in brackets. Example: the status "X" gives "🔧 Reparer (X)".
        if (status.startsWith("Non téléchargée")) {
            downloadButton.setText("📥 Telecharger");
            styleModernButton(downloadButton, new Color(249, 115, 22), new Color(234, 88, 12));
        } else if (status.startsWith("Téléchargée")) {
            downloadButton.setText("🔄 Retelecharger (" + status + ")");
            styleModernButton(downloadButton, new Color(34, 197, 94), new Color(22, 163, 74));
        } else {
            downloadButton.setText("🔧 Reparer (" + status + ")");
            styleModernButton(downloadButton, new Color(239, 68, 68), new Color(220, 38, 38));
        }
    }
    
    private void downloadSelectedVersion() {
        // The selection is read on the event thread and captured by the worker, so changing it
        // during the download does not change which version is fetched.
        String selectedVersion = (String) versionComboBox.getSelectedItem();
        if (selectedVersion == null) return;
        
        // Disabled until the worker reports back. The success, failure and exception branches all
        // re-enable it.
        downloadButton.setEnabled(false);
        statusLabel.setText("[DL] Telechargement en cours... Veuillez patienter");
        
        new Thread(() -> {
            try {
                boolean success = gameLauncher.downloadVersion(selectedVersion);
                
                SwingUtilities.invokeLater(() -> {
                    downloadButton.setEnabled(true);
                    
                    if (success) {
                        statusLabel.setText("[OK] Telechargement termine avec succes !");
                        // Refreshes the button for the version's new status. The list itself is
                        // not reloaded.
                        updateVersionStatus();
                                            } else {
                            statusLabel.setText("[ERROR] Echec du telechargement - Veuillez reessayer");
                            DarkThemeUtils.showDarkOptionPane(this, 
                                "Erreur lors du téléchargement de " + selectedVersion + 
                                "\n\nConsultez la console pour plus de détails.\nEssayez de retélécharger la version.", 
                                "Erreur de Téléchargement", JOptionPane.ERROR_MESSAGE);
                        }
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    downloadButton.setEnabled(true);
                    statusLabel.setText("[ERROR] Erreur de telechargement");
                    DarkThemeUtils.showDarkOptionPane(this, 
                        "Erreur de téléchargement:\n\n" + e.getMessage(), 
                        "Erreur de Téléchargement", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }
    
    private void launchMinecraft() {
        // The checks run in order: account, then a real selection, then a downloaded version. Each
        // failing check shows a warning and returns before any thread is started.
        if (currentAccount == null) {
            DarkThemeUtils.showDarkOptionPane(this, 
                "Vous devez vous connecter avant de lancer Minecraft.\n\n" +
                "Cliquez sur 'Se connecter avec Microsoft' pour commencer.\n" +
                "L'authentification est automatique et sécurisée !", 
                "Connexion Requise", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String selectedVersion = (String) versionComboBox.getSelectedItem();
        if (selectedVersion == null || !versionComboBox.isEnabled()) {
            DarkThemeUtils.showDarkOptionPane(this, 
                "Veuillez sélectionner une version de Minecraft à lancer.\n\n" +
                "Choisissez une version dans le menu déroulant ci-dessus.", 
                "Version Requise", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        String status = gameLauncher.getVersionStatus(selectedVersion);
        // Only the not-downloaded status blocks the launch. A version in any other state,
        // including one the button offers to repair, is still launched.
        if (status.startsWith("Non téléchargée")) {
            DarkThemeUtils.showDarkOptionPane(this, 
                "La version " + selectedVersion + " n'est pas encore téléchargée.\n\n" +
                "Veuillez la télécharger avant de lancer le jeu.\n" +
                "Cliquez sur le bouton 'Télécharger' ci-dessus.", 
                "Téléchargement Requis", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // Disabled for the whole launch. Every outcome below re-enables it.
        launchButton.setEnabled(false);
        statusLabel.setText("🚀 Connexion au serveur PEDALO en cours...");
        
        new Thread(() -> {
            try {
                // The server address and port are passed to the game launcher as strings before
                // every launch.
                gameLauncher.setServerInfo("mc-server.example", "25565");
                
                boolean success = gameLauncher.launchGame(selectedVersion, currentAccount);
                
                SwingUtilities.invokeLater(() -> {
                    if (success) {
                        statusLabel.setText("✅ Connexion au serveur PEDALO réussie ! Bon jeu !");
                        launchButton.setEnabled(true);
                    } else {
                        statusLabel.setText("[ERROR] Echec du lancement - Verifiez les prerequis");
                        launchButton.setEnabled(true);
                        DarkThemeUtils.showDarkOptionPane(this, 
                            "Erreur lors du lancement de Minecraft.\n\n" +
                            "Vérifiez les prérequis :\n" +
                            "   - Java est installé (java -version)\n" +
                            "   - RAM suffisante (2GB minimum)\n" +
                            "   - Espace disque disponible\n" +
                            "   - Antivirus n'interfère pas\n\n" +
                            "Consultez les logs dans la console", 
                            "Erreur de Lancement", JOptionPane.ERROR_MESSAGE);
                    }
                });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    launchButton.setEnabled(true);
                    statusLabel.setText("[ERROR] Erreur critique de lancement");
                    DarkThemeUtils.showDarkOptionPane(this, 
                        "Erreur critique de lancement :\n\n" + e.getMessage() + 
                        "\n\nConsultez la console pour plus de détails.\nEssayez de retélécharger la version.", 
                        "Erreur Critique", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }
    
    private void showAllVersionsDialog() {
        // The dialog is modal, so setVisible blocks here until it closes.
        VersionsTabDialog dialog = new VersionsTabDialog(this, gameLauncher);
        dialog.setVisible(true);
        // Only a non-null choice replaces defaultVersion, so closing the dialog without picking
        // keeps the earlier choice.
        if (dialog.getDefaultVersion() != null) {
            defaultVersion = dialog.getDefaultVersion();
        }
        // La fenêtre est modale : une fois fermée, la liste relit les versions téléchargées
        loadAvailableVersions();
    }
    
    /**
     * Builds a white card with a large green check mark at the top, the heading in the middle, and
     * the wrapped message above a small monospaced UUID line at the bottom. PLAIN_MESSAGE means
     * the option pane adds no standard icon of its own.
     */
    private void showSuccessDialog(String title, String heading, String message, String uuid) {
        JPanel dialogPanel = new JPanel(new BorderLayout(10, 15));
        // White is set on each panel explicitly because the theme's Panel.background default makes
        // new panels dark.
        dialogPanel.setBackground(Color.WHITE);
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
        
        JLabel headingLabel = new JLabel("✓ " + heading);
        headingLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        headingLabel.setForeground(new Color(22, 163, 74));
        headingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        JTextArea messageArea = new JTextArea(message);
        messageArea.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        messageArea.setForeground(new Color(55, 65, 81));
        messageArea.setBackground(Color.WHITE);
        messageArea.setEditable(false);
        // Not opaque, so the panel's white shows behind the text.
        messageArea.setOpaque(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        
        JLabel uuidLabel = new JLabel("UUID: " + uuid);
        uuidLabel.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        uuidLabel.setForeground(new Color(107, 114, 128));
        uuidLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        JPanel iconPanel = new JPanel();
        iconPanel.setBackground(Color.WHITE);
        JLabel iconLabel = new JLabel("✓");
        iconLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        iconLabel.setForeground(new Color(22, 163, 74));
        iconPanel.add(iconLabel);
        
        dialogPanel.add(iconPanel, BorderLayout.NORTH);
        dialogPanel.add(headingLabel, BorderLayout.CENTER);
        
        JPanel bottomPanel = new JPanel(new BorderLayout(5, 5));
        bottomPanel.setBackground(Color.WHITE);
        bottomPanel.add(messageArea, BorderLayout.CENTER);
        bottomPanel.add(uuidLabel, BorderLayout.SOUTH);
        
        dialogPanel.add(bottomPanel, BorderLayout.SOUTH);
        
        // The dialog is modal and blocks the calling thread until the user closes it.
        JOptionPane.showMessageDialog(this, dialogPanel, title, JOptionPane.PLAIN_MESSAGE);
    }
    
    /**
     * Builds the same card as showSuccessDialog but with a red cross, and the message sits
     * directly at the bottom with no UUID line.
     */
    private void showErrorDialog(String title, String heading, String message) {
        JPanel dialogPanel = new JPanel(new BorderLayout(10, 15));
        dialogPanel.setBackground(Color.WHITE);
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(20, 25, 20, 25));
        
        JLabel headingLabel = new JLabel("✗ " + heading);
        headingLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        headingLabel.setForeground(new Color(220, 38, 38));
        headingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        JTextArea messageArea = new JTextArea(message);
        messageArea.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        messageArea.setForeground(new Color(55, 65, 81));
        messageArea.setBackground(Color.WHITE);
        messageArea.setEditable(false);
        messageArea.setOpaque(false);
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        
        JPanel iconPanel = new JPanel();
        iconPanel.setBackground(Color.WHITE);
        JLabel iconLabel = new JLabel("✗");
        iconLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 48));
        iconLabel.setForeground(new Color(220, 38, 38));
        iconPanel.add(iconLabel);
        
        dialogPanel.add(iconPanel, BorderLayout.NORTH);
        dialogPanel.add(headingLabel, BorderLayout.CENTER);
        dialogPanel.add(messageArea, BorderLayout.SOUTH);
        
        JOptionPane.showMessageDialog(this, dialogPanel, title, JOptionPane.PLAIN_MESSAGE);
    }
}
