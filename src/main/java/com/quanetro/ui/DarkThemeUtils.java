/*
 * Shows modal JOptionPane dialogs in dark colors: each public method builds a pane, and showDark
 * recolors its component tree, wraps it in a dialog, blocks while it is visible and disposes it.
 * The confirm variant reads the chosen option from the pane once the dialog has closed.
 */
package com.quanetro.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * Boîtes de message modales aux couleurs sombres du launcher
 */
public class DarkThemeUtils {

    private static final Color BACKGROUND = new Color(17, 24, 39);
    private static final Color TEXT = new Color(243, 244, 246);

    public static void showDarkOptionPane(Component parent, String message, String title, int messageType) {
        showDark(new JOptionPane(message, messageType), parent, title);
    }

    /**
     * Retourne la réponse de JOptionPane ; fermer la boîte donne CLOSED_OPTION.
     */
    public static int showDarkConfirmDialog(Component parent, String message, String title, int optionType) {
        JOptionPane pane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE, optionType);
        showDark(pane, parent, title);
        // getValue holds an Integer only when an option button was pressed; any other value, as
        // when the window is closed, maps to CLOSED_OPTION.
        return pane.getValue() instanceof Integer ? (Integer) pane.getValue() : JOptionPane.CLOSED_OPTION;
    }

    private static void showDark(JOptionPane pane, Component parent, String title) {
        // Colors are set on the pane's own components before createDialog builds the dialog around
        // it.
        applyDarkColors(pane);
        JDialog dialog = pane.createDialog(parent, title);
        dialog.getContentPane().setBackground(BACKGROUND);
        // On a modal dialog setVisible blocks until it closes, so dispose and the caller's read of
        // the answer happen only afterwards.
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Recurses into nested containers, but buttons and labels are recolored without descending
     * into them.
     */
    private static void applyDarkColors(Container container) {
        container.setBackground(BACKGROUND);
        for (Component child : container.getComponents()) {
            if (child instanceof JButton) {
                JButton button = (JButton) child;
                button.setBackground(new Color(37, 99, 235));
                button.setForeground(Color.WHITE);
                button.setFocusPainted(false);
            } else if (child instanceof JLabel) {
                child.setForeground(TEXT);
            } else if (child instanceof Container) {
                applyDarkColors((Container) child);
            }
        }
    }
}
