package com.obsavex.playereconomy.manager;

/**
 * The manager PlayerEconomy sets at load, so the economy's table and its extra columns are known
 * before the economy starts. EconomyManager takes its place once the configuration has loaded,
 * and loads the players.
 */
public class PlayerEconomyManager implements BaseManager {

    /**
     * Nothing to load: no database is open before the economy starts.
     */
    @Override
    public void load() {
    }

    /**
     * Nothing to enable: EconomyManager enables the economy.
     */
    @Override
    public void enable() {
    }

    @Override
    public String getTableName() {
        return "playereconomy_players";
    }

    @Override
    public String getPrefix() {
        return "playereconomy";
    }
}
