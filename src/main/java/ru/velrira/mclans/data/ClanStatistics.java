/*
 * Tracks a clan's running counters, where getPoints turns them into a weighted score.
 */
package ru.velrira.mclans.data;

public class ClanStatistics {

    public long clanCreated;
    public long maxBalance;
    public int maxPlayers;
    public int blockPlace;
    public int blockBreak;
    public int killPlayer;
    public int killMob;
    public int killSpawnerMob;
    public int deathByPlayer;
    public int deathByMob;

    public double getPoints() {
        // For example, 4 max players, 8 player kills and 4 deaths by players give 20 + 2 - 1 = 21.
        double points = (maxPlayers * 5) +
                        (blockBreak * 0.0005) +
                        (blockPlace * 0.0005) +
                        (killPlayer * 0.25) +
                        (killSpawnerMob * 0.001) +
                        (killMob * 0.1) -
                        (deathByMob * 0.1) -
                        (deathByPlayer * 0.25);
        // Losses never push the score below zero.
        return (points < 0) ? 0 : points;
    }
}
