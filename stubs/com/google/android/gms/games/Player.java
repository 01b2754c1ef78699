// Stand-in of Google Play games services (not rebuilt): a signed-in player.
package com.google.android.gms.games;

public final class Player
{
    private final String playerId;

    public Player(String playerId) { this.playerId = playerId; }

    public String getPlayerId() { return playerId; }
}
