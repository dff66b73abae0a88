/*
 * Fills the list with home_titles and starts the activity named at the same position in
 * home_classes.
 */
package com.ixtaren.qiroatalquranlengkap;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the audio screens by their titles and opens the one tapped. */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.home_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes home_classes directly. The two arrays must therefore keep
		// the same order, and a shorter home_classes throws.
		String className = getResources().getStringArray(R.array.home_classes)[position];
		startActivity(new Intent().setClassName(this, className));
	}
}
