// Stand-in of Google Play games services (not rebuilt): one score on a leaderboard.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

import java.text.NumberFormat;

public final class LeaderboardScore
{
    private final Player holder;
    private final String holderName;
    private final long rawScore;
    private final long timestampMillis;
    private final long rank;

    LeaderboardScore(Player holder, String holderName, long rawScore, long timestampMillis, long rank)
    {
        this.holder = holder;
        this.holderName = holderName;
        this.rawScore = rawScore;
        this.timestampMillis = timestampMillis;
        this.rank = rank;
    }

    public Player getScoreHolder() { return holder; }

    public String getScoreHolderDisplayName() { return holderName; }

    public long getRawScore() { return rawScore; }

    /**
     * Here it is the raw value with locale digit grouping; the real display score follows the
     * leaderboard's configured format.
     */
    public String getDisplayScore() { return NumberFormat.getIntegerInstance().format(rawScore); }

    public long getTimestampMillis() { return timestampMillis; }

    public long getRank() { return rank; }
}
