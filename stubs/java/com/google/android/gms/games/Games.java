/*
 * Stand-in for Google Play Games' Games.Leaderboards (no Google service): submitScore keeps the
 * best score per board in preferences and needs a connected client; the leaderboard intents are
 * plain Intents naming the board.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();

    public static final class LeaderboardsApi {

        public static final String ACTION_ALL = "com.google.android.gms.games.VIEW_LEADERBOARDS";
        public static final String ACTION_ONE = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
        public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            SharedPreferences boards = client.getContext().getSharedPreferences("play_games_leaderboards", Context.MODE_PRIVATE);
            // The larger score is always kept here, unlike Play Games, where a board may rank
            // lower scores as better.
            long best = Math.max(score, boards.getLong(leaderboardId, Long.MIN_VALUE));
            boards.edit().putLong(leaderboardId, best).commit();
            Log.d("Games", "submitScore " + leaderboardId + " " + score + " best=" + best);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(ACTION_ALL);
        }

        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(ACTION_ONE).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
        }
    }
}
