package com.talnebex.tournament;

public class LanguageActivity extends BaseActivity {
}
