package com.talnebex.tournament;

public class LoginActivity extends BaseActivity {
}
