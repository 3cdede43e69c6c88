package com.talnebex.tournament;

public class PlayerProfileActivity extends BaseActivity {
}
