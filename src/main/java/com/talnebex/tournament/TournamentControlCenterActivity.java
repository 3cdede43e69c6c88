package com.talnebex.tournament;

public class TournamentControlCenterActivity extends BaseActivity {
}
