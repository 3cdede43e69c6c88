package com.talnebex.tournament;

public class SupportChatActivity extends BaseActivity {
}
