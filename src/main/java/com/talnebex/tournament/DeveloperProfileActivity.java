package com.talnebex.tournament;

public class DeveloperProfileActivity extends BaseActivity {
}
