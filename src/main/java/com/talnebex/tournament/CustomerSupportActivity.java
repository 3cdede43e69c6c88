package com.talnebex.tournament;

public class CustomerSupportActivity extends BaseActivity {
}
