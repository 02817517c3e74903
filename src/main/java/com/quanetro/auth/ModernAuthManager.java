/*
 * Signs a player in through the OAuth authorization-code flow and turns the result into an
 * Account. authenticate first calls waitForCode, which starts a loopback HTTP server on a fixed
 * port, opens the authorize page and blocks until the browser calls /callback. The code is then
 * exchanged in a chain of requests, each feeding its token into the next: Microsoft token, Xbox
 * Live token and user hash, XSTS token, Minecraft access token, then the profile. Every request
 * goes through endpoint, which can send all hosts to one server named by a system property, and
 * then through send, which rejects any status other than 200 and names the failing step.
 */
package com.quanetro.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quanetro.model.Account;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Connexion Microsoft d'un compte Minecraft : le navigateur ouvre la page de connexion, un serveur
 * local reçoit le code, puis les jetons Microsoft, Xbox Live, XSTS et Minecraft sont obtenus tour
 * à tour jusqu'au profil du joueur.
 */
public class ModernAuthManager {

    // Identifiant de l'application enregistrée chez Microsoft pour l'adresse de retour ci-dessous
    private static final String CLIENT_ID = System.getProperty("quanetro.clientId", "");
    // Remplace le schéma et l'hôte de chaque adresse de connexion ; les chemins restent
    private static final String AUTH_SERVER = System.getProperty("quanetro.authServer");

    /**
     * The port is fixed because the browser is sent back to REDIRECT_URI, which is built from it;
     * a second sign-in started while one is waiting therefore cannot bind it.
     */
    private static final int REDIRECT_PORT = 25580;
    private static final String REDIRECT_URI = "http://localhost:" + REDIRECT_PORT + "/callback";
    /**
     * How long waitForCode blocks waiting for the browser before the sign-in fails with a timeout
     * IOException.
     */
    private static final long TIMEOUT_SECONDS = 180;

    /**
     * Each address below goes through endpoint before use, so only its path is kept when
     * quanetro.authServer is set.
     */
    private static final String AUTHORIZE_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize";
    private static final String TOKEN_URL = "https://login.microsoftonline.com/consumers/oauth2/v2.0/token";
    private static final String XBOX_URL = "https://user.auth.xboxlive.com/user/authenticate";
    private static final String XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize";
    private static final String LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox";
    private static final String PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile";

    /**
     * One client and one Gson per manager, shared by every step; HttpClient.send blocks, so
     * authenticate holds the caller's thread until the profile arrives.
     */
    private final HttpClient httpClient = HttpClient.newHttpClient();
    private final Gson gson = new Gson();

    /**
     * Ouvre la connexion Microsoft dans le navigateur et retourne le compte Minecraft obtenu.
     */
    public Account authenticate() throws Exception {
        // Cancellation, timeout or a busy port all surface here as an IOException, before any
        // token request is made.
        String code = waitForCode();
        System.out.println("[AUTH] Code reçu, obtention des jetons...");

        // Exchanges the code for a Microsoft access token in a form-encoded POST; redirect_uri and
        // scope repeat the values sent with the authorize request in waitForCode.
        JsonObject microsoft = send("jeton Microsoft", HttpRequest.newBuilder(endpoint(TOKEN_URL))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("client_id=" + encode(CLIENT_ID)
                        + "&grant_type=authorization_code&code=" + encode(code)
                        + "&redirect_uri=" + encode(REDIRECT_URI)
                        + "&scope=" + encode("XboxLive.signin offline_access"))));

        // The Microsoft access token goes into RpsTicket behind the prefix written here; the
        // response carries the Xbox Live token and, under DisplayClaims, the user hash.
        JsonObject xbox = postJson("Xbox Live", XBOX_URL, Map.of(
                "Properties", Map.of("AuthMethod", "RPS", "SiteName", "user.auth.xboxlive.com",
                        "RpsTicket", "d=" + microsoft.get("access_token").getAsString()),
                "RelyingParty", "http://auth.xboxlive.com",
                "TokenType", "JWT"));
        // Takes uhs from the first xui entry; an empty array or a missing key throws an unchecked
        // exception here instead of an IOException.
        String userHash = xbox.getAsJsonObject("DisplayClaims").getAsJsonArray("xui")
                .get(0).getAsJsonObject().get("uhs").getAsString();

        // Trades the Xbox Live token for an XSTS token for the Minecraft services relying party;
        // the user hash is not sent here but is needed by the next step.
        JsonObject xsts = postJson("XSTS", XSTS_URL, Map.of(
                "Properties", Map.of("SandboxId", "RETAIL", "UserTokens", List.of(xbox.get("Token").getAsString())),
                "RelyingParty", "rp://api.minecraftservices.com/",
                "TokenType", "JWT"));

        // The identity token joins the user hash and the XSTS token as XBL3.0 x=<hash>;<token>.
        JsonObject minecraft = postJson("connexion Minecraft", LOGIN_URL, Map.of(
                "identityToken", "XBL3.0 x=" + userHash + ";" + xsts.get("Token").getAsString()));
        String accessToken = minecraft.get("access_token").getAsString();

        // The profile is read with the Minecraft access token as a bearer token.
        JsonObject profile = send("profil Minecraft", HttpRequest.newBuilder(endpoint(PROFILE_URL))
                .header("Authorization", "Bearer " + accessToken).GET());

        System.out.println("[AUTH] Connecté en tant que " + profile.get("name").getAsString());
        // Name and id come from the profile and the token from the login step; only the name is
        // printed.
        return new Account(profile.get("name").getAsString(), profile.get("id").getAsString(), accessToken);
    }

    /**
     * Attend le retour du navigateur sur le serveur local et retourne le code d'autorisation.
     */
    private String waitForCode() throws Exception {
        HttpServer server;
        try {
            // Listens only on the loopback interface; a backlog of 0 leaves the queue length to
            // the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), REDIRECT_PORT), 0);
        } catch (BindException e) {
            // A BindException means the port is taken, for instance by a sign-in still waiting; it
            // is rethrown as an IOException with the port in the message.
            throw new IOException("Port " + REDIRECT_PORT + " occupé par une autre connexion en cours", e);
        }

        // Completed by the handler on the server's thread and read by this thread below; a later
        // callback finds the future already done, so its parameters are ignored.
        CompletableFuture<Map<String, String>> redirect = new CompletableFuture<>();
        server.createContext("/callback", exchange -> {
            // getRawQuery keeps percent-escapes so parseQuery can split on & and = before
            // decoding; an encoded & inside a value therefore stays in that value.
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            // The page reports success only when code is present, and it is written to the browser
            // before the future is completed.
            byte[] page = ("<html><body style='background:#111827;color:#f3f4f6;font-family:sans-serif'><h2>"
                    + (params.containsKey("code") ? "Connexion réussie, vous pouvez fermer cette page."
                            : "Connexion annulée, vous pouvez fermer cette page.")
                    + "</h2></body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            redirect.complete(params);
        });
        server.start();

        try {
            // Uses the same client id, redirect address and scope as the token request;
            // prompt=select_account asks the page to let the user pick an account.
            String url = endpoint(AUTHORIZE_URL) + "?client_id=" + encode(CLIENT_ID)
                    + "&response_type=code&redirect_uri=" + encode(REDIRECT_URI)
                    + "&scope=" + encode("XboxLive.signin offline_access") + "&prompt=select_account";
            // Printed while the server is already listening, so anyone reading this line can open
            // the address at once.
            System.out.println("[AUTH] Connexion Microsoft, ouvrez cette adresse si le navigateur ne s'ouvre pas : " + url);
            // Without desktop browse support nothing opens and the printed address is the only way
            // in; the wait below runs either way.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(url));
            }

            // Any callback completes the future, including one carrying only an error, so the code
            // check below is what separates success from refusal.
            Map<String, String> params = redirect.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // Example: a callback with ?error=access_denied gives {error=access_denied} and no
            // code, so the message ends with access_denied; a callback with no query gives null
            // there.
            if (!params.containsKey("code")) {
                throw new IOException("Authentification annulée : " + params.get("error"));
            }
            return params.get("code");
        } catch (TimeoutException e) {
            throw new IOException("Timeout : aucune réponse du navigateur après " + TIMEOUT_SECONDS + " s", e);
        } finally {
            // Runs after success, cancellation or timeout alike and stops with no delay, freeing
            // the port for the next sign-in.
            server.stop(0);
        }
    }

    /**
     * Gson serialises the nested maps and lists into the JSON body; step only labels the stage for
     * send's error message.
     */
    private JsonObject postJson(String step, String url, Map<String, ?> body) throws Exception {
        return send(step, HttpRequest.newBuilder(endpoint(url))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body))));
    }

    /**
     * Envoie la requête d'une étape ; une réponse en erreur nomme l'étape.
     */
    private JsonObject send(String step, HttpRequest.Builder request) throws Exception {
        HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; any other status, other 2xx codes included, fails with the
        // step name and code, and the body is ignored.
        if (response.statusCode() != 200) {
            throw new IOException("Échec de l'étape " + step + " (HTTP " + response.statusCode() + ")");
        }
        // A body that is not a JSON object makes Gson throw; an empty body gives null, which then
        // fails at the caller's first get.
        return gson.fromJson(response.body(), JsonObject.class);
    }

    private static URI endpoint(String url) {
        return URI.create(AUTH_SERVER == null ? url : url.replaceFirst("^https://[^/]+", AUTH_SERVER));
    }

    private static String encode(String value) {
        // UTF-8 form encoding, so the space in the scope becomes +.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Splits on & and then on the first = only: code=a%3Db&state gives {code=a=b, state=""}; a
     * repeated key keeps its last value and a null query gives an empty map.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
