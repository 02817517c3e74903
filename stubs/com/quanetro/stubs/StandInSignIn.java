package com.quanetro.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN des services de connexion Microsoft, Xbox Live et Minecraft (non reconstruits ici), sur
 * leurs vrais chemins. La page d'autorisation renvoie le navigateur vers redirect_uri avec un code
 * neuf ; chaque étape suivante n'accepte que ce que l'étape d'avant a émis, sinon HTTP 401. Le
 * profil est celui d'un joueur nommé au démarrage, avec un UUID tiré au hasard.
 */
public class StandInSignIn {

    public final String playerId = UUID.randomUUID().toString().replace("-", "");
    private final String player;
    private final String userHash = UUID.randomUUID().toString().replace("-", "");
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Gson gson = new Gson();

    public StandInSignIn(String player) {
        this.player = player;
    }

    void register(HttpServer server) {
        server.createContext("/consumers/oauth2/v2.0/authorize", exchange -> {
            String redirectUri = parseQuery(exchange.getRequestURI().getRawQuery()).get("redirect_uri");
            // Unlike the real authorize page, no sign-in is shown, and client_id, scope and state
            // are ignored. As a result, state is not sent back on the redirect.
            exchange.getResponseHeaders().set("Location", redirectUri + "?code=" + issue("code"));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/consumers/oauth2/v2.0/token", exchange -> {
            String code = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("code");
            reply(exchange, accepts("code", code) ? Map.of("access_token", issue("microsoft"), "token_type", "bearer") : null);
        });
        server.createContext("/user/authenticate", exchange -> {
            String ticket = readJson(exchange).getAsJsonObject("Properties").get("RpsTicket").getAsString();
            reply(exchange, accepts("microsoft", ticket.replaceFirst("^d=", "")) ? xboxToken("xbox") : null);
        });
        server.createContext("/xsts/authorize", exchange -> {
            String token = readJson(exchange).getAsJsonObject("Properties").getAsJsonArray("UserTokens").get(0).getAsString();
            reply(exchange, accepts("xbox", token) ? xboxToken("xsts") : null);
        });
        server.createContext("/authentication/login_with_xbox", exchange -> {
            String identity = readJson(exchange).get("identityToken").getAsString();
            String prefix = "XBL3.0 x=" + userHash + ";";
            boolean valid = identity.startsWith(prefix) && accepts("xsts", identity.substring(prefix.length()));
            reply(exchange, valid ? Map.of("access_token", issue("minecraft"), "token_type", "Bearer") : null);
        });
        server.createContext("/minecraft/profile", exchange -> {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            // The real profile also lists skins and capes, but this one returns only id and name.
            reply(exchange, accepts("minecraft", authorization.replaceFirst("^Bearer ", "")) ? Map.of("id", playerId, "name", player) : null);
        });
    }

    private String issue(String kind) {
        String token = kind + "-" + UUID.randomUUID();
        issued.add(token);
        return token;
    }

    /**
     * Issued values are never removed from the set, so a code or token stays valid for any number
     * of uses. Real authorization codes work only once, and real tokens expire.
     */
    private boolean accepts(String kind, String token) {
        return token != null && token.startsWith(kind + "-") && issued.contains(token);
    }

    private Map<String, Object> xboxToken(String kind) {
        return Map.of("Token", issue(kind), "DisplayClaims", Map.of("xui", List.of(Map.of("uhs", userHash))));
    }

    private JsonObject readJson(HttpExchange exchange) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** Répond 200 avec le corps en JSON, ou 401 quand il n'y en a pas. */
    private void reply(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = gson.toJson(body == null ? Map.of("error", "unauthorized") : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body == null ? 401 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : String.valueOf(query).split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
