package com.talnebex.tournament;

public class MatchAdminCenterActivity extends BaseActivity {
}
