package com.talnebex.tournament;

public class MyMatchesStatusActivity extends BaseActivity {
}
