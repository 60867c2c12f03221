package com.obsavex.playereconomy.manager.rest;

import com.obsavex.playereconomy.manager.EconomyManager;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.mindrot.jbcrypt.BCrypt;

/**
 * REST API tokens. A player's row holds only the jBCrypt hash of their token, in api_secret.
 */
public final class ApiTokens {

    private static final SecureRandom RANDOM = new SecureRandom();

    private ApiTokens() {
    }

    /**
     * Replaces the player's token with a new one.
     *
     * @return the plain token, which is not stored and cannot be read again
     */
    public static String generateToken(UUID uuid) {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        // Makes sure the player's row exists.
        EconomyManager.getInstance().getEcoPlayer(uuid);
        setSecret(uuid, BCrypt.hashpw(token, BCrypt.gensalt()));
        return token;
    }

    /**
     * @return the stored hash of the player's token, or null when they have none
     */
    public static String getToken(String uuid) {
        EconomyManager manager = EconomyManager.getInstance();
        try (PreparedStatement statement = manager.getConnection().prepareStatement("SELECT api_secret FROM " + manager.getTableName() + " WHERE uuid = ?")) {
            statement.setString(1, uuid);
            try (ResultSet set = statement.executeQuery()) {
                return set.next() ? set.getString("api_secret") : null;
            }
        } catch (SQLException exc) {
            throw new IllegalStateException("Cannot read the API token of " + uuid, exc);
        }
    }

    public static void deleteToken(UUID uuid) {
        setSecret(uuid, null);
    }

    /**
     * @return the names of the players who have a token
     */
    public static List<String> getTokenHolders() {
        EconomyManager manager = EconomyManager.getInstance();
        List<String> names = new ArrayList<>();
        try (PreparedStatement statement = manager.getConnection().prepareStatement("SELECT name FROM " + manager.getTableName() + " WHERE api_secret IS NOT NULL AND name IS NOT NULL");
             ResultSet set = statement.executeQuery()) {
            while (set.next()) names.add(set.getString("name"));
        } catch (SQLException exc) {
            throw new IllegalStateException("Cannot read the API token holders", exc);
        }
        return names;
    }

    private static void setSecret(UUID uuid, String secret) {
        EconomyManager manager = EconomyManager.getInstance();
        try (PreparedStatement statement = manager.getConnection().prepareStatement("UPDATE " + manager.getTableName() + " SET api_secret = ? WHERE uuid = ?")) {
            statement.setString(1, secret);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exc) {
            throw new IllegalStateException("Cannot store the API token of " + uuid, exc);
        }
    }
}
