package com.talnebex.tournament;

public class EsportsGalleryActivity extends BaseActivity {
}
