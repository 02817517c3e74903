/*
 * Downloads game versions listed in a remote version manifest into the user's .minecraft folder,
 * then starts a chosen version as a separate Java process. getAvailableVersionsByType and
 * downloadVersion each fetch the manifest through downloadString. downloadVersion then saves the
 * version JSON, the client jar and the libraries, and checks each file with verifyDownload.
 * launchGame needs those files on disk first. It reads the saved JSON back, builds the classpath
 * with the same shouldIncludeLibrary filter used while downloading, fills argument placeholders
 * from createVariableMap, adds the server options set by setServerInfo, and starts the process
 * with its output relayed to the console.
 */
package com.quanetro.game;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quanetro.model.Account;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Classe responsable du lancement de Minecraft
 */
public class GameLauncher {

    /**
     * Root folder for versions, libraries, assets and natives, and also the working directory of
     * the launched process. It is joined with '/', which Paths.get accepts on Windows as well.
     */
    private static final String MINECRAFT_DIR = System.getProperty("user.home") + "/.minecraft";
    /**
     * The quanetro.versionsUrl system property overrides the manifest address. It is read once
     * when the class loads, so setting it later has no effect.
     */
    private static final String VERSIONS_URL = System.getProperty("quanetro.versionsUrl",
            "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json");

    /**
     * The single Gson instance parses both the manifest and each version JSON into generic
     * JsonObject trees rather than typed classes.
     */
    private Gson gson;
    
    // Configuration de serveur
    private String serverAddress = null;
    /**
     * Sent with --port. setServerInfo resets it to this default when given null. When
     * serverAddress is null or empty, launchGame uses a fixed host instead.
     */
    private String serverPort = "25565";

    public GameLauncher() {
        this.gson = new Gson();
    }
    
    /**
     * Configure le serveur automatique
     */
    public void setServerInfo(String address, String port) {
        this.serverAddress = address;
        // Only null falls back to 25565. An empty string is kept and passed unchanged to the game
        // after --port.
        this.serverPort = port != null ? port : "25565";
    }

    /**
     * Récupère TOUTES les versions disponibles depuis l'API Mojang
     */
    public Map<String, List<String>> getAvailableVersionsByType() {
        // All four keys are created before any network call, so callers can use get on each key
        // without a null check, even when the fetch fails.
        Map<String, List<String>> versionsByType = new HashMap<>();
        versionsByType.put("release", new ArrayList<>());
        versionsByType.put("snapshot", new ArrayList<>());
        versionsByType.put("old_beta", new ArrayList<>());
        versionsByType.put("old_alpha", new ArrayList<>());

        try {
            System.out.println("[VERSIONS] Recuperation de toutes les versions disponibles...");

            // Télécharger le manifest complet
            String manifestJson = downloadString(VERSIONS_URL);
            // The manifest is parsed as a plain tree. A missing versions array, or an entry
            // without type or id, throws and ends up in the catch below.
            JsonObject manifest = gson.fromJson(manifestJson, JsonObject.class);
            JsonArray versions = manifest.getAsJsonArray("versions");

            // Parcourir TOUTES les versions
            for (JsonElement element : versions) {
                JsonObject version = element.getAsJsonObject();
                String type = version.get("type").getAsString();
                String id = version.get("id").getAsString();

                // Classer par type de version
                switch (type) {
                    // Types other than these four are ignored. Within each list, ids keep the
                    // order they have in the manifest.
                    case "release":
                        versionsByType.get("release").add(id);
                        break;
                    case "snapshot":
                        versionsByType.get("snapshot").add(id);
                        break;
                    case "old_beta":
                        versionsByType.get("old_beta").add(id);
                        break;
                    case "old_alpha":
                        versionsByType.get("old_alpha").add(id);
                        break;
                }
            }

            System.out.println("Versions trouvées - Release: " + versionsByType.get("release").size() +
                    ", Snapshots: " + versionsByType.get("snapshot").size() +
                    ", Beta: " + versionsByType.get("old_beta").size() +
                    ", Alpha: " + versionsByType.get("old_alpha").size());

        } catch (Exception e) {
            // Ids added before the failure are kept and the fixed list is appended after them. A
            // failure halfway through parsing can therefore leave both kinds of ids in the release
            // list.
            System.err.println("Erreur lors de la récupération des versions: " + e.getMessage());
            // Fallback sur les versions principales
            versionsByType.get("release").addAll(Arrays.asList(
                    "1.21.6", "1.21.5", "1.21.4", "1.21.3", "1.21.1", "1.20.1"
            ));
        }

        return versionsByType;
    }

    /**
     * Version simplifiée qui retourne toutes les versions en une liste
     */
    public List<String> getAvailableVersions() {
        // Fetches the manifest again on every call. The flat list is ordered release, snapshot,
        // beta, alpha, so releases come first even when a snapshot is newer.
        Map<String, List<String>> versionsByType = getAvailableVersionsByType();
        List<String> allVersions = new ArrayList<>();

        // Ajouter toutes les versions de chaque type
        allVersions.addAll(versionsByType.get("release"));
        allVersions.addAll(versionsByType.get("snapshot"));
        allVersions.addAll(versionsByType.get("old_beta"));
        allVersions.addAll(versionsByType.get("old_alpha"));

        return allVersions;
    }

    /**
     * Vérifie si une version est téléchargée localement
     */
    public String getVersionStatus(String version) {
        // Status comes only from files on disk, and both the JSON and the jar must exist. The size
        // is rounded down to whole megabytes: a 23,500,000-byte jar divided by 1,048,576 shows as
        // 22 MB.
        Path versionDir = Paths.get(MINECRAFT_DIR, "versions", version);
        Path versionJson = versionDir.resolve(version + ".json");
        Path clientJar = versionDir.resolve(version + ".jar");

        if (Files.exists(versionJson) && Files.exists(clientJar)) {
            try {
                long fileSize = Files.size(clientJar);
                return String.format("Téléchargée (%d MB)", fileSize / (1024 * 1024));
            } catch (IOException e) {
                return "Téléchargement incomplet";
            }
        } else {
            return "Non téléchargée";
        }
    }

    /**
     * Télécharge une version complète
     */
    public boolean downloadVersion(String version) {
        try {
            System.out.println("=== TÉLÉCHARGEMENT DE " + version + " ===");

            Path versionDir = Paths.get(MINECRAFT_DIR, "versions", version);
            // The folder is created before the manifest lookup. An unknown id therefore still
            // leaves an empty version folder behind.
            Files.createDirectories(versionDir);

            // 1. Télécharger le manifest pour obtenir l'URL de la version
            String manifestJson = downloadString(VERSIONS_URL);
            JsonObject manifest = gson.fromJson(manifestJson, JsonObject.class);
            JsonArray versions = manifest.getAsJsonArray("versions");

            // Linear search by id where the first match wins. The matched url points to the
            // per-version JSON, not to the jar.
            String versionUrl = null;
            for (JsonElement element : versions) {
                JsonObject versionObj = element.getAsJsonObject();
                if (version.equals(versionObj.get("id").getAsString())) {
                    versionUrl = versionObj.get("url").getAsString();
                    break;
                }
            }

            // This exception, like every other failure in the method, is caught below and turned
            // into a false return.
            if (versionUrl == null) {
                throw new RuntimeException("Version " + version + " non trouvée");
            }

            // 2. Télécharger le JSON de métadonnées de la version
            System.out.println("Téléchargement des métadonnées de " + version + "...");
            String versionJson = downloadString(versionUrl);
            Path jsonFile = versionDir.resolve(version + ".json");
            // Written with the platform default charset through getBytes. launchGame reads the
            // file back with new String, which uses that same charset.
            Files.write(jsonFile, versionJson.getBytes());
            System.out.println("Métadonnées sauvegardées: " + jsonFile);

            // 3. Parser le JSON pour télécharger le client JAR
            JsonObject versionData = gson.fromJson(versionJson, JsonObject.class);

            // A version JSON without downloads.client gets no jar. getVersionStatus and launchGame
            // then treat that version as not downloaded.
            if (versionData.has("downloads")) {
                JsonObject downloads = versionData.getAsJsonObject("downloads");

                if (downloads.has("client")) {
                    JsonObject client = downloads.getAsJsonObject("client");
                    String clientUrl = client.get("url").getAsString();
                    // The size is used here only for the log, rounded down to MB. verifyDownload
                    // reads it again from the same client object.
                    long clientSize = client.get("size").getAsLong();

                    System.out.println("Téléchargement du JAR client (" + (clientSize / 1024 / 1024) + " MB)...");

                    // Télécharger le client JAR
                    Path clientJar = versionDir.resolve(version + ".jar");
                    // The jar is downloaded again even if it is already present. It is then
                    // checked against the size and sha1 of the client entry, and a mismatch
                    // deletes it and throws.
                    downloadFile(clientUrl, clientJar.toFile());
                    verifyDownload(clientJar.toFile(), client);
                    System.out.println("JAR client téléchargé: " + clientJar);
                }
            }

            // 4. Télécharger les librairies
            downloadLibraries(versionData);

            System.out.println("=== TÉLÉCHARGEMENT TERMINÉ ===");
            return true;

        } catch (Exception e) {
            System.err.println("Erreur lors du téléchargement: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Télécharge les librairies nécessaires
     */
    private void downloadLibraries(JsonObject versionData) throws IOException {
        // A version JSON without a libraries array needs no further files.
        if (!versionData.has("libraries")) {
            return;
        }

        JsonArray libraries = versionData.getAsJsonArray("libraries");
        System.out.println("Téléchargement de " + libraries.size() + " librairies...");

        // Each library is stored under libraries/ at the relative path its artifact gives. Several
        // versions can therefore share one file.
        Path librariesDir = Paths.get(MINECRAFT_DIR, "libraries");
        Files.createDirectories(librariesDir);

        int downloaded = 0;
        for (JsonElement element : libraries) {
            JsonObject library = element.getAsJsonObject();

            // Uses the same filter as buildClasspath, so the files fetched here are the ones a
            // later launch puts on the classpath.
            if (!shouldIncludeLibrary(library)) {
                continue;
            }

            // Only downloads.artifact is fetched. Entries without a downloads block or without an
            // artifact are passed over.
            if (library.has("downloads") && library.getAsJsonObject("downloads").has("artifact")) {
                JsonObject artifact = library.getAsJsonObject("downloads").getAsJsonObject("artifact");
                String url = artifact.get("url").getAsString();
                String path = artifact.get("path").getAsString();

                Path libraryFile = librariesDir.resolve(path);
                Files.createDirectories(libraryFile.getParent());

                // An existing file is kept and not checked again. This is why downloadFile and
                // verifyDownload delete bad or partial files, so that a later run fetches them
                // anew.
                if (!Files.exists(libraryFile)) {
                    downloadFile(url, libraryFile.toFile());
                    verifyDownload(libraryFile.toFile(), artifact);
                    // Counts only newly fetched files, not libraries that were already present.
                    downloaded++;
                }
            }
        }

        System.out.println(downloaded + " nouvelles librairies téléchargées");
    }

    /**
     * Vérifie si une librairie doit être incluse selon les rules
     */
    private boolean shouldIncludeLibrary(JsonObject library) {
        // A library with no rules applies on every system.
        if (!library.has("rules")) {
            return true;
        }

        JsonArray rules = library.getAsJsonArray("rules");
        // Rules are applied in order and the last matching rule decides. Starting at false means a
        // list made only of non-matching os rules excludes the library. On Linux, [allow, disallow
        // os=osx] gives true from the first rule, and the second rule does not match, so the
        // result stays true.
        boolean shouldInclude = false;

        for (JsonElement ruleElement : rules) {
            JsonObject rule = ruleElement.getAsJsonObject();
            String action = rule.get("action").getAsString();

            // An os rule without a name neither matches nor changes the current result.
            if (rule.has("os")) {
                JsonObject os = rule.getAsJsonObject("os");
                if (os.has("name")) {
                    String osName = os.get("name").getAsString();
                    // The system name is lowercased and matched by substring, so 'Windows 10'
                    // contains 'win' and 'Mac OS X' contains 'mac'. Rule names other than windows,
                    // linux and osx never match.
                    String currentOs = System.getProperty("os.name").toLowerCase();

                    boolean matches = false;
                    switch (osName) {
                        case "windows": matches = currentOs.contains("win"); break;
                        case "linux": matches = currentOs.contains("linux"); break;
                        case "osx": matches = currentOs.contains("mac"); break;
                    }

                    if (matches) {
                        shouldInclude = "allow".equals(action);
                    }
                }
            } else {
                shouldInclude = "allow".equals(action);
            }
        }

        return shouldInclude;
    }

    /**
     * Lance Minecraft avec les bonnes commandes
     */
    public boolean launchGame(String version, Account account) {
        try {
            System.out.println("=== DÉBUT DU LANCEMENT DE MINECRAFT ===");
            System.out.println("Version: " + version);
            System.out.println("Utilisateur: " + account.getUsername());

            Path versionDir = Paths.get(MINECRAFT_DIR, "versions", version);
            Path versionJsonPath = versionDir.resolve(version + ".json");
            Path clientJarPath = versionDir.resolve(version + ".jar");

            // 1. Vérifications préliminaires
            System.out.println("Vérification des fichiers...");
            // Each missing file aborts with a message naming it, and the catch below turns that
            // into a false return.
            if (!Files.exists(versionDir)) {
                throw new RuntimeException("Répertoire version manquant: " + versionDir);
            }
            if (!Files.exists(versionJsonPath)) {
                throw new RuntimeException("Fichier JSON manquant: " + versionJsonPath);
            }
            if (!Files.exists(clientJarPath)) {
                throw new RuntimeException("JAR client manquant: " + clientJarPath);
            }

            System.out.println("Répertoire version: " + versionDir + " (existe: " + Files.exists(versionDir) + ")");
            System.out.println("Fichier JSON: " + versionJsonPath + " (existe: " + Files.exists(versionJsonPath) + ")");
            System.out.println("JAR client: " + clientJarPath + " (existe: " + Files.exists(clientJarPath) + ")");

            // 2. Parser la configuration de la version
            String versionJsonContent = new String(Files.readAllBytes(versionJsonPath));
            JsonObject versionData = gson.fromJson(versionJsonContent, JsonObject.class);

            // 3. Construire le classpath
            String classpath = buildClasspath(versionData, clientJarPath);
            // Counts entries by splitting on the platform separator, ':' or ';', the same one
            // buildClasspath joins with.
            System.out.println("Classpath construit avec " + classpath.split(File.pathSeparator).length + " éléments");

            // 4. Obtenir la classe principale
            String mainClass = versionData.get("mainClass").getAsString();
            System.out.println("Classe principale: " + mainClass);

            // 5. Construire la commande Java
            List<String> command = new ArrayList<>();
            // Runs whichever java is found first on PATH, not necessarily the JVM running this
            // launcher.
            command.add("java");

            // Options JVM
            command.add("-Xmx2G");
            command.add("-Xms1G");
            // Points the JVM at the version's natives folder, which is created just before the
            // process starts.
            command.add("-Djava.library.path=" + Paths.get(MINECRAFT_DIR, "versions", version, "natives"));

            // Classpath
            command.add("-cp");
            command.add(classpath);

            // Classe principale
            command.add(mainClass);

            // 6. Arguments du jeu
            Map<String, String> variables = createVariableMap(version, account, versionData);
            // Placeholders such as ${auth_player_name} are filled in from the map. The arguments
            // are then appended after the main class, where the game reads them.
            List<String> gameArguments = getGameArguments(versionData, variables);
            command.addAll(gameArguments);

// Connexion automatique au serveur
if (serverAddress != null && !serverAddress.isEmpty()) {
    System.out.println("🌐 [SERVER] Connexion automatique au serveur PEDALO: " + serverAddress + ":" + serverPort);

    // Server options go after the version's own arguments. The else branch supplies a fixed host
    // on port 25565, so a server is passed in either case.
    command.add("--server");
    command.add(serverAddress);
    command.add("--port");
    command.add(serverPort);

} else {
    System.out.println("⚠️ [WARNING] Pas de serveur configuré - Utilisation du serveur par défaut");

    // Serveur par défaut
    command.add("--server");
    command.add("play.example");
    command.add("--port");
    command.add("25565");
}

            System.out.println("=== COMMANDE DE LANCEMENT ===");
            // Le jeton d'accès est masqué dans les logs
            String accessToken = account.getAccessToken();
            // Masking changes only the printed copy, and command keeps the real token. A null or
            // empty token skips masking, because replacing an empty string would insert asterisks
            // between every character.
            for (int i = 0; i < command.size(); i++) {
                String arg = command.get(i);
                if (accessToken != null && !accessToken.isEmpty()) {
                    arg = arg.replace(accessToken, "********");
                }
                System.out.println(i + ": " + arg);
            }

            // Créer le dossier natives avant le lancement
            Path nativesDir = Paths.get(MINECRAFT_DIR, "versions", version, "natives");
            // createDirectories does nothing when the folder already exists, so launching the same
            // version again is harmless.
            Files.createDirectories(nativesDir);

// 7. Lancer le processus
            System.out.println("Lancement du processus...");
            // ProcessBuilder passes each list entry as a single argument, so paths containing
            // spaces need no quoting.
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // Relative paths used by the game resolve against .minecraft.
            processBuilder.directory(new File(MINECRAFT_DIR));

            Process process = processBuilder.start();
            // start returns as soon as the process exists, so this message does not mean the game
            // has finished loading or will keep running.
            System.out.println("Minecraft lancé avec succès! PID: " + process.pid());

            // Capturer les logs de sortie pour debugging
            captureProcessOutput(process);

            // Returns without waiting for the process. The two reader threads keep running after
            // this method ends.
            return true;

        } catch (Exception e) {
            System.err.println("Erreur lors du lancement: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Construit le classpath avec toutes les librairies nécessaires
     */
    private String buildClasspath(JsonObject versionData, Path clientJar) {
        List<String> classpathEntries = new ArrayList<>();

        // Ajouter les librairies
        if (versionData.has("libraries")) {
            JsonArray libraries = versionData.getAsJsonArray("libraries");
            Path librariesDir = Paths.get(MINECRAFT_DIR, "libraries");

            for (JsonElement element : libraries) {
                JsonObject library = element.getAsJsonObject();

                if (!shouldIncludeLibrary(library)) {
                    continue;
                }

                if (library.has("downloads") && library.getAsJsonObject("downloads").has("artifact")) {
                    JsonObject artifact = library.getAsJsonObject("downloads").getAsJsonObject("artifact");
                    String path = artifact.get("path").getAsString();

                    Path libraryFile = librariesDir.resolve(path);
                    // Only libraries that exist on disk are added. A missing file is left off the
                    // classpath without failing here.
                    if (Files.exists(libraryFile)) {
                        classpathEntries.add(libraryFile.toString());
                    }
                }
            }
        }

        // Ajouter le JAR du client en dernier
        classpathEntries.add(clientJar.toString());

        // Subtracts one for the client jar, which is always added.
        System.out.println("Librairies ajoutées au classpath: " + (classpathEntries.size() - 1));

        // Joined with File.pathSeparator to match the -cp syntax of the host system.
        return String.join(File.pathSeparator, classpathEntries);
    }

    /**
     * Crée la map des variables pour remplacer les placeholders
     */
    private Map<String, String> createVariableMap(String version, Account account, JsonObject versionData) {
        Map<String, String> variables = new HashMap<>();

        // The keys match the ${...} placeholder names in version JSONs, and replaceVariables
        // substitutes them by exact text.
        variables.put("auth_player_name", account.getUsername());
        variables.put("version_name", version);
        variables.put("game_directory", MINECRAFT_DIR);
        variables.put("assets_root", Paths.get(MINECRAFT_DIR, "assets").toString());
        // The asset index name is the one the version JSON names, often shared by several versions, or
        // the version id when the JSON has none.
        variables.put("assets_index_name", versionData.has("assetIndex")
                ? versionData.getAsJsonObject("assetIndex").get("id").getAsString() : version);
        variables.put("auth_uuid", account.getUuid());
        // The raw token is placed in the map, and placeholder substitution copies it into the
        // command line. Only the printed log is masked.
        variables.put("auth_access_token", account.getAccessToken());
        variables.put("user_type", "msa");
        // Fixed to release for every version, snapshots included.
        variables.put("version_type", "release");
        // These values reach the game only if its argument strings contain the matching
        // placeholders.
        variables.put("resolution_width", "1920");
        variables.put("resolution_height", "1080");
        variables.put("natives_directory", Paths.get(MINECRAFT_DIR, "versions", version, "natives").toString());
        variables.put("launcher_name", "QuaneTro");
        variables.put("launcher_version", "1.0");

        return variables;
    }

    /**
     * Obtient les arguments du jeu
     */
    private List<String> getGameArguments(JsonObject versionData, Map<String, String> variables) {
        List<String> arguments = new ArrayList<>();

        // Pour les versions récentes avec "arguments"
        if (versionData.has("arguments")) {
            JsonObject argumentsObj = versionData.getAsJsonObject("arguments");

            // Arguments du jeu pour les versions récentes
            if (argumentsObj.has("game")) {
                // Only plain string entries are kept. Object entries, which carry their own rules
                // and values, are skipped entirely.
                JsonArray gameArgs = argumentsObj.getAsJsonArray("game");
                for (JsonElement element : gameArgs) {
                    if (element.isJsonPrimitive()) {
                        String arg = element.getAsString();
                        arg = replaceVariables(arg, variables);
                        arguments.add(arg);
                    }
                }
            }

        } else if (versionData.has("minecraftArguments")) {
            // Pour les anciennes versions avec "minecraftArguments"
            String gameArgsString = versionData.get("minecraftArguments").getAsString();
            // Splits on single spaces and fills placeholders token by token. A value containing
            // spaces therefore stays one argument: a game directory '/home/a b/.minecraft' remains
            // one element.
            String[] gameArgs = gameArgsString.split(" ");

            for (String arg : gameArgs) {
                arg = replaceVariables(arg, variables);
                arguments.add(arg);
            }

        } else {
            // Arguments de base pour toutes les versions
            arguments.addAll(Arrays.asList(
                    "--username", variables.get("auth_player_name"),
                    "--version", variables.get("version_name"),
                    "--gameDir", variables.get("game_directory"),
                    "--assetsDir", variables.get("assets_root"),
                    "--assetIndex", variables.get("assets_index_name"),
                    "--uuid", variables.get("auth_uuid"),
                    "--accessToken", variables.get("auth_access_token"),
                    "--userType", variables.get("user_type"),
                    "--versionType", variables.get("version_type")
            ));
        }

        // When the JSON has neither key, the fallback branch builds nine flag and value pairs
        // directly from the map.
        return arguments;
    }

    /**
     * Remplace les variables dans les arguments
     */
    private String replaceVariables(String argument, Map<String, String> variables) {
        String result = argument;
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            // Each map entry is tried on the argument, and placeholders without an entry stay as
            // literal text. String.replace throws on a null replacement, so every map value,
            // including username, uuid and token, must be non-null.
            result = result.replace("${" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    /**
     * Capture les sorties du processus Minecraft pour debugging
     */
    private void captureProcessOutput(Process process) {
        // Thread pour capturer stdout
        new Thread(() -> {
            // Each stream is drained on its own thread so that neither pipe buffer fills and
            // blocks the game. Each thread ends when the process closes its stream.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println("[MINECRAFT] " + line);
                }
            } catch (IOException e) {
                System.err.println("Erreur lecture stdout: " + e.getMessage());
            }
        }).start();

        // Thread pour capturer stderr
        new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getErrorStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.err.println("[MINECRAFT ERROR] " + line);
                }
            } catch (IOException e) {
                System.err.println("Erreur lecture stderr: " + e.getMessage());
            }
        }).start();
    }

    // === UTILITAIRES TÉLÉCHARGEMENT ===

    private String downloadString(String urlString) throws IOException {
        // Line breaks are dropped while joining lines. JSON keeps its meaning because raw newlines
        // can only appear there as whitespace. The reader uses the platform default charset.
        URL url = new URL(urlString);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }

    private void verifyDownload(File file, JsonObject download) throws IOException {
        // Only fields that are present are checked: a missing size passes the size test and a
        // missing sha1 skips hashing. A wrong size fails at once without hashing.
        boolean valid = !download.has("size") || file.length() == download.get("size").getAsLong();
        if (valid && download.has("sha1")) {
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-1");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            // Reads in 8 KiB chunks so large jars are never held in memory whole.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lowercase hex digits, so byte -1 gives 'ff' and the
                // 20-byte SHA-1 gives 40 characters. The comparison ignores case.
                hex.append(String.format("%02x", b));
            }
            valid = hex.toString().equalsIgnoreCase(download.get("sha1").getAsString());
        }
        if (!valid) {
            // The bad file is deleted before throwing, because downloadLibraries skips any file
            // that already exists.
            Files.deleteIfExists(file.toPath());
            throw new IOException("Fichier téléchargé invalide (taille ou SHA-1): " + file);
        }
    }

    private void downloadFile(String urlString, File destination) throws IOException {
        // The URL opens before the output file is created, so a failed connection leaves no file
        // behind.
        URL url = new URL(urlString);
        try (InputStream in = url.openStream();
             FileOutputStream out = new FileOutputStream(destination)) {

            byte[] buffer = new byte[8192];
            int bytesRead;
            // Only failures while reading or writing are handled here. Errors from opening either
            // stream pass straight to the caller.
            try {
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                // Un fichier partiel serait gardé, car downloadLibraries saute les fichiers présents
                out.close();
                // The stream is closed first so the file can be deleted, which matters on Windows,
                // where open files cannot be removed. The second close from try-with-resources
                // then does nothing.
                Files.deleteIfExists(destination.toPath());
                // Rethrows the original exception so callers see the real cause of the failure.
                throw e;
            }
        }
    }
}
