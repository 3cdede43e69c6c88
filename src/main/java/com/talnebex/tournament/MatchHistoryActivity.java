package com.talnebex.tournament;

public class MatchHistoryActivity extends BaseActivity {
}
