package com.quanetro;

import com.quanetro.ui.LauncherFrame;

import javax.swing.SwingUtilities;

/**
 * Point d'entrée du launcher : ouvre la fenêtre principale sur le thread graphique.
 */
public class Main {

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new LauncherFrame().setVisible(true));
    }
}
