package com.talnebex.tournament;

public class MaintenanceActivity extends BaseActivity {
}
