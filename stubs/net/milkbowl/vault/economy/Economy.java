// Stand-in for Vault's Economy service (Vault is not served here): the server stand-in registers
// an in-memory one, as an economy plug-in would.
package net.milkbowl.vault.economy;

import org.bukkit.entity.Player;

public interface Economy {
    boolean has(Player player, double amount);

    double getBalance(Player player);

    void withdrawPlayer(Player player, double amount);

    void depositPlayer(Player player, double amount);
}
