// Stand-in of Google Play games services' leaderboards (a game's server, not rebuilt). Scores
// submitted in this process are kept per leaderboard id, the best by raw value, for the one local
// player that a connected client signs in; a client that is not connected gets a failed status.
// Results come back on the main looper.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards
{
    private static final Player LOCAL_PLAYER = new Player("local");
    private static final String LOCAL_PLAYER_NAME = "Local player";
    private static final Status NOT_SIGNED_IN = new Status(4, "Not signed in");

    static class BaseResult
    {
        private final Status status;

        BaseResult(Status status) { this.status = status; }

        public Status getStatus() { return status; }
    }

    public static final class SubmitScoreResult extends BaseResult
    {
        SubmitScoreResult(Status status) { super(status); }
    }

    public static final class LoadScoresResult extends BaseResult
    {
        private final LeaderboardScoreBuffer scores;

        LoadScoresResult(Status status, List<LeaderboardScore> scores)
        {
            super(status);
            this.scores = new LeaderboardScoreBuffer(scores);
        }

        public LeaderboardScoreBuffer getScores() { return scores; }

        public void release() {}
    }

    public static final class LoadPlayerScoreResult extends BaseResult
    {
        private final LeaderboardScore score;

        LoadPlayerScoreResult(Status status, LeaderboardScore score)
        {
            super(status);
            this.score = score;
        }

        public LeaderboardScore getScore() { return score; }
    }

    /** Leaderboard id to the local player's best score, the only one there, so ranked first. */
    private final Map<String, LeaderboardScore> bests = new HashMap<String, LeaderboardScore>();

    public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score)
    {
        if (!client.hasConnectedApi(Games.API)) {
            return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(NOT_SIGNED_IN));
        }
        synchronized (bests) {
            LeaderboardScore best = bests.get(leaderboardId);
            // A higher score always wins here, while a real leaderboard can be set so that lower
            // scores rank first.
            if (best == null || score > best.getRawScore()) {
                bests.put(leaderboardId, new LeaderboardScore(LOCAL_PLAYER, LOCAL_PLAYER_NAME, score, System.currentTimeMillis(), 1));
            }
        }
        return new PendingResult<SubmitScoreResult>(new SubmitScoreResult(Status.SUCCESS));
    }

    /**
     * The span, the collection and forceReload are ignored here, and any maxResults above 0 yields
     * just the one local best.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload)
    {
        List<LeaderboardScore> top = new ArrayList<LeaderboardScore>();
        if (!client.hasConnectedApi(Games.API)) {
            return new PendingResult<LoadScoresResult>(new LoadScoresResult(NOT_SIGNED_IN, top));
        }
        LeaderboardScore best = best(leaderboardId);
        if (best != null && maxResults > 0) {
            top.add(best);
        }
        return new PendingResult<LoadScoresResult>(new LoadScoresResult(Status.SUCCESS, top));
    }

    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
    {
        if (!client.hasConnectedApi(Games.API)) {
            return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(NOT_SIGNED_IN, null));
        }
        return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult(Status.SUCCESS, best(leaderboardId)));
    }

    private LeaderboardScore best(String leaderboardId)
    {
        synchronized (bests) {
            return bests.get(leaderboardId);
        }
    }
}
