package com.quanetro.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * STAND-IN des serveurs de versions et de téléchargement de Mojang (non reconstruits ici), qui
 * porte aussi StandInSignIn sur le même port, sur 127.0.0.1. Il sert un manifeste de versions, le
 * JSON de chaque version, le JAR client construit au démarrage à partir de StandInGame et deux
 * librairies (l'une réservée à osx) ; tailles et SHA-1 sont calculés sur les octets servis.
 *
 * Usage : StandInServer <port> <nom du joueur>
 */
public class StandInServer {

    public static final String MANIFEST_PATH = "/mc/game/version_manifest_v2.json";
    private static final String[][] VERSIONS = {
        {"1.21.6", "release"}, {"1.21.5", "release"}, {"25w21a", "snapshot"}, {"25w20a", "snapshot"},
        {"b1.8.1", "old_beta"}, {"b1.7.3", "old_beta"}, {"a1.2.6", "old_alpha"}, {"a1.1.2", "old_alpha"},
        {"1.19-experimental", "experiment"}
    };
    private static final String GAME_ARGUMENTS = "--username ${auth_player_name} --version ${version_name}"
            + " --gameDir ${game_directory} --assetIndex ${assets_index_name} --uuid ${auth_uuid}"
            + " --accessToken ${auth_access_token}";

    /** Chemin servi vers ses octets */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final String baseUrl;
    public final StandInSignIn signIn;
    private final HttpServer server;

    public StandInServer(int port, String player) throws IOException {
        // Everything is served over plain HTTP on one loopback port, unlike Mojang's real servers,
        // which sit on separate HTTPS hosts.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        publishVersions();
        server.createContext("/", this::serveFile);
        signIn = new StandInSignIn(player);
        signIn.register(server);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer standIn = new StandInServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("[STAND-IN] Prêt : -Dquanetro.versionsUrl=" + standIn.baseUrl + MANIFEST_PATH
                + " -Dquanetro.authServer=" + standIn.baseUrl);
    }

    public void stop() {
        server.stop(0);
    }

    private void publishVersions() throws IOException {
        String gameClass = StandInGame.class.getName().replace('.', '/') + ".class";
        byte[] client;
        try (InputStream in = StandInGame.class.getClassLoader().getResourceAsStream(gameClass)) {
            client = jar(gameClass, in.readAllBytes());
        }
        files.put("/libraries/com/quanetro/outils/1.0/outils-1.0.jar", jar("outils.txt", "outils".getBytes(StandardCharsets.UTF_8)));
        files.put("/libraries/com/quanetro/macos/1.0/macos-1.0.jar", jar("macos.txt", "macos".getBytes(StandardCharsets.UTF_8)));

        JsonArray manifestVersions = new JsonArray();
        for (String[] version : VERSIONS) {
            String id = version[0];
            String type = version[1];
            files.put("/client/" + id + ".jar", client);

            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("type", type);
            json.addProperty("mainClass", StandInGame.class.getName());
            // Mojang's real assetIndex also gives url, sha1, size and totalSize. Here only id is
            // set, so no asset index can be fetched through it.
            JsonObject assetIndex = new JsonObject();
            assetIndex.addProperty("id", type.startsWith("old_") ? "pre-1.6" : "26");
            json.add("assetIndex", assetIndex);
            JsonObject downloads = new JsonObject();
            downloads.add("client", download("/client/" + id + ".jar"));
            json.add("downloads", downloads);

            JsonArray libraries = new JsonArray();
            libraries.add(library("com/quanetro/outils/1.0/outils-1.0.jar"));
            JsonObject macos = library("com/quanetro/macos/1.0/macos-1.0.jar");
            macos.add("rules", JsonParser.parseString("[{\"action\": \"allow\", \"os\": {\"name\": \"osx\"}}]"));
            libraries.add(macos);
            json.add("libraries", libraries);

            if (type.startsWith("old_")) {
                json.addProperty("minecraftArguments", GAME_ARGUMENTS);
            } else {
                // Real modern version files also carry jvm arguments next to the game ones. This
                // stub gives only game arguments.
                JsonObject arguments = new JsonObject();
                JsonArray game = new JsonArray();
                for (String argument : GAME_ARGUMENTS.split(" ")) {
                    game.add(argument);
                }
                arguments.add("game", game);
                json.add("arguments", arguments);
            }
            files.put("/v1/packages/" + id + ".json", json.toString().getBytes(StandardCharsets.UTF_8));

            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            entry.addProperty("type", type);
            entry.addProperty("url", baseUrl + "/v1/packages/" + id + ".json");
            manifestVersions.add(entry);
        }
        // Unlike Mojang's real manifest, the one built here has no latest object. Its entries
        // carry only id, type and url, with no sha1, time or releaseTime.
        JsonObject manifest = new JsonObject();
        manifest.add("versions", manifestVersions);
        files.put(MANIFEST_PATH, manifest.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject library(String path) {
        JsonObject artifact = download("/libraries/" + path);
        artifact.addProperty("path", path);
        JsonObject downloads = new JsonObject();
        downloads.add("artifact", artifact);
        JsonObject library = new JsonObject();
        // Real library names are Maven coordinates (group:artifact:version), but here the name is
        // the file path.
        library.addProperty("name", path);
        library.add("downloads", downloads);
        return library;
    }

    private JsonObject download(String path) {
        byte[] bytes = files.get(path);
        JsonObject download = new JsonObject();
        download.addProperty("url", baseUrl + path);
        download.addProperty("size", bytes.length);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            download.addProperty("sha1", hex.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return download;
    }

    private static byte[] jar(String entry, byte[] content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            jar.putNextEntry(new JarEntry(entry));
            jar.write(content);
        }
        return bytes.toByteArray();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        byte[] bytes = files.get(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null) {
                out.write(bytes);
            }
        }
    }
}
