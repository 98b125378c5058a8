package com.meldalia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.paperdb.Paper;

/**
 * The catalogs screen: opens the cover flow or the grid, as the cover_flow setting chooses.
 */
public class MeldaliaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// IabManager keeps its verified purchases in Paper's book; the splash and a notification both open
		// this screen.
		Paper.init(this);
		boolean coverFlow = getResources().getBoolean(R.bool.cover_flow);
		startActivity(new Intent(this, coverFlow ? CoverFlowActivity.class : ShelfActivity.class));
		finish();
	}
}
