/*
 * Supplies subclasses with the tutorial pages in display order. It builds four pages, each showing
 * one string resource. Only the fourth page gets the flag that shows the control ending the
 * tutorial.
 */
package lantatix.tools.coolalarm.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import lantatix.tools.coolalarm.R;

/**
 * Base of the tutorial screen: the pages in the order they are shown. The last one ends the tutorial.
 */
public abstract class TutorialActivity extends FragmentActivity {

	protected List<Fragment> getFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(TutorialPageFragment.newInstance(R.string.tutorial1, false));
		fragments.add(TutorialPageFragment.newInstance(R.string.tutorial2, false));
		fragments.add(TutorialPageFragment.newInstance(R.string.tutorial3, false));
		fragments.add(TutorialPageFragment.newInstance(R.string.tutorial4, true));
		return fragments;
	}
}
