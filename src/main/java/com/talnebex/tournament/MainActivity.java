package com.talnebex.tournament;

public class MainActivity extends BaseActivity {
}
