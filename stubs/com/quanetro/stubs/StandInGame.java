package com.quanetro.stubs;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN du jeu (le vrai jeu n'est pas reconstruit ici) : StandInServer le met dans le JAR client
 * qu'il sert. Il affiche une ligne avec le joueur, la version, le serveur, le port et l'index des
 * assets reçus, puis se termine. Il n'affiche jamais le jeton d'accès.
 */
public class StandInGame {

    public static void main(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].startsWith("--")) {
                options.put(args[i], args[i + 1]);
            }
        }
        System.out.println("Joueur " + options.get("--username") + " - version " + options.get("--version")
                + " - serveur " + options.get("--server") + ":" + options.get("--port")
                + " - assets " + options.get("--assetIndex"));
    }
}
