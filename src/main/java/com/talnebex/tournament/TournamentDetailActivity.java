package com.talnebex.tournament;

public class TournamentDetailActivity extends BaseActivity {
}
