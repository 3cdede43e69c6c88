/*
 * Match history, opened from the profile: every match the signed-in player joined, of any status,
 * latest start first; MyMatchesStatusActivity without a status does exactly that.
 */
package com.talnebex.tournament;

public class MatchHistoryActivity extends MyMatchesStatusActivity {
}
