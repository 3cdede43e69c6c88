/*
 * A screen with nothing beyond what BaseActivity applies.
 */
package com.talnebex.tournament;

public class CrashActivity extends BaseActivity {
}
