package com.obsavex.playereconomy.expansions;

import com.obsavex.playereconomy.manager.ExpansionManager;

/**
 * Enabled while Vault is: the plugin's economy needs it.
 */
public class VaultExpansion extends ExpansionManager.Expansion {

    public VaultExpansion() {
        super("Vault");
    }
}
