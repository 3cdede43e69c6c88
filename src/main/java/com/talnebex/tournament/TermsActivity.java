package com.talnebex.tournament;

public class TermsActivity extends BaseActivity {
}
