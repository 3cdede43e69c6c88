package com.talnebex.tournament;

public class MatchResultActivity extends BaseActivity {
}
