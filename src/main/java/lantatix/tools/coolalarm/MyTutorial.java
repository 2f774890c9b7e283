/*
 * Shows the tutorial pages by handing the Fragment list from getFragments, inherited from
 * TutorialActivity, to a TutorialAdapter on the viewpager. On low memory it asks MyUtility to
 * clear memory. The other lifecycle overrides only call super.
 */
package lantatix.tools.coolalarm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.util.List;

import lantatix.tools.coolalarm.util.MyUtility;
import lantatix.tools.coolalarm.util.TutorialActivity;
import lantatix.tools.coolalarm.util.TutorialAdapter;

public class MyTutorial extends TutorialActivity {
	private TutorialAdapter mAdapter;
	private MyUtility myUtil;
	private Bundle extras;

	@Override
	public void onLowMemory() {
		// Created here if onLowMemory arrives before onCreate has set myUtil.
		if (myUtil == null)
			myUtil = new MyUtility(getApplicationContext());
		myUtil.clearMemory();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myUtil = new MyUtility(this);
		extras = getIntent().getExtras();

		setContentView(R.layout.activity_tutorial);

		// The pages come from the parent TutorialActivity; their order is the order the pager
		// shows.
		List<Fragment> fragments = getFragments();

		mAdapter = new TutorialAdapter(getSupportFragmentManager(), fragments);
		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
