package com.obsavex.playereconomy.placeholders;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.bukkit.entity.Player;

/**
 * A placeholder that EconomyUtils.runActionWithPlaceholders replaces in every action, for
 * example "%balance%" with the player's balance. The replacer may be given a null player.
 */
public class Placeholder {

    public static final List<Placeholder> placeholders = new CopyOnWriteArrayList<>();

    private final String key;
    private final Function<Player, String> replacer;

    public Placeholder(String key, Function<Player, String> replacer) {
        this.key = key;
        this.replacer = replacer;
    }

    public String getKey() {
        return this.key;
    }

    public Function<Player, String> getReplacer() {
        return this.replacer;
    }
}
