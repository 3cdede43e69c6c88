package com.talnebex.tournament;

public class GlobalSearchActivity extends BaseActivity {
}
