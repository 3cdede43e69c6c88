package com.talnebex.tournament;

public class WalletActivity extends BaseActivity {
}
