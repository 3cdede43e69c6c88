package com.talnebex.tournament;

public class CategoryMatchesActivity extends BaseActivity {
}
