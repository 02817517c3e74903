/*
 * Runs ModernAuthManager against the local StandInServer, with TestSupport.browse acting as the
 * browser. Each test starts authenticate on another thread, waits until the authorize address is
 * printed, meaning the callback server listens, then answers the callback and checks the account
 * or the failure message. All tests share the fixed callback port, and each waits for its sign-in
 * to end before finishing.
 */
package com.quanetro.auth;

import com.quanetro.model.Account;
import com.quanetro.stubs.StandInServer;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.quanetro.TestSupport.browse;
import static com.quanetro.TestSupport.clearConsole;
import static com.quanetro.TestSupport.startStandIns;
import static com.quanetro.TestSupport.waitForAuthorizeUrl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModernAuthManagerTest {

    /**
     * Same address as REDIRECT_URI; calling it directly skips the authorize page to send a refusal
     * or a code the services never issued.
     */
    private static final String CALLBACK = "http://localhost:25580/callback";

    static StandInServer standIns;
    private final ModernAuthManager authManager = new ModernAuthManager();

    /**
     * Static so the servers start and the properties are set before ModernAuthManager first loads,
     * since it reads them once.
     */
    @BeforeAll
    static void setUp(@TempDir Path home) throws Exception {
        standIns = startStandIns(home);
    }

    @AfterAll
    static void stopStandIns() {
        standIns.stop();
    }

    /**
     * Clears captured output so waitForAuthorizeUrl finds the address printed by this test and not
     * an earlier one.
     */
    @BeforeEach
    void clear() {
        clearConsole();
    }

    private CompletableFuture<Account> signInInBackground() {
        // supplyAsync cannot throw checked exceptions, so the failure is wrapped; failureOf
        // therefore digs two causes deep.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return authManager.authenticate();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static String failureOf(CompletableFuture<Account> signIn) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> signIn.get(30, TimeUnit.SECONDS));
        // The chain is ExecutionException, then the RuntimeException from signInInBackground, then
        // the IOException raised by the manager.
        return e.getCause().getCause().getMessage();
    }

    @Test
    void signInReturnsTheStandInPlayer() throws Exception {
        CompletableFuture<Account> signIn = signInInBackground();

        assertTrue(browse(waitForAuthorizeUrl()).contains("Connexion réussie"));

        Account account = signIn.get(30, TimeUnit.SECONDS);
        assertEquals("Steve", account.getUsername());
        assertEquals(standIns.signIn.playerId, account.getUuid());
        assertFalse(account.getAccessToken().isEmpty());
    }

    @Test
    void refusedConsentCancelsTheSignIn() throws Exception {
        CompletableFuture<Account> signIn = signInInBackground();
        waitForAuthorizeUrl();

        browse(CALLBACK + "?error=access_denied");

        assertTrue(failureOf(signIn).contains("annulée"));
    }

    @Test
    void secondSignInWhileTheFirstWaitsFindsThePortBusy() throws Exception {
        CompletableFuture<Account> first = signInInBackground();
        String url = waitForAuthorizeUrl();

        // Runs on the test thread while the first sign-in holds the port, so binding fails at
        // once.
        Exception second = assertThrows(Exception.class, authManager::authenticate);
        assertTrue(second.getMessage().contains("occupé"));

        // The first sign-in still completes normally after the second one failed.
        browse(url);
        assertEquals("Steve", first.get(30, TimeUnit.SECONDS).getUsername());
    }

    @Test
    void codeTheServicesNeverIssuedFailsAtTheTokenStep() throws Exception {
        CompletableFuture<Account> signIn = signInInBackground();
        waitForAuthorizeUrl();

        // The assertion expects the token exchange to reject this code, so the error names the
        // first step.
        browse(CALLBACK + "?code=inconnu");

        assertTrue(failureOf(signIn).contains("jeton Microsoft"));
    }
}
