package com.talnebex.tournament;

public class PrivacyPolicyActivity extends BaseActivity {
}
