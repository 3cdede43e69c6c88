package com.talnebex.tournament;

public class FaqActivity extends BaseActivity {
}
