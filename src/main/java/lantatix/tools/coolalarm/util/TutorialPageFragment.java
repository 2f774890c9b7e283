/*
 * Builds one tutorial page from the arguments set in newInstance. The text resource id and a
 * last-page flag travel in the fragment's Bundle and are read back in onCreateView. On the last
 * page, the start view is made visible and wired to end the tutorial.
 */
package lantatix.tools.coolalarm.util;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import lantatix.tools.coolalarm.MainActivity;
import lantatix.tools.coolalarm.R;

/**
 * One tutorial page: a text, and on the last page the start control that ends the tutorial.
 */
public class TutorialPageFragment extends Fragment {
	private static final String TEXT = "text";
	private static final String LAST = "last";

	/**
	 * The values live in the arguments Bundle rather than in fields, so they survive when the
	 * system recreates the fragment.
	 */
	public static TutorialPageFragment newInstance(int textId, boolean last) {
		TutorialPageFragment f = new TutorialPageFragment();
		Bundle args = new Bundle();
		args.putInt(TEXT, textId);
		args.putBoolean(LAST, last);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tutorialpage, container, false);
		TextView tv_text = (TextView) v.findViewById(R.id.tv_text);
		tv_text.setText(getArguments().getInt(TEXT));

		TextView tv_start = (TextView) v.findViewById(R.id.tv_start);
		if (getArguments().getBoolean(LAST)) {
			tv_start.setVisibility(View.VISIBLE);
			tv_start.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Records that the tutorial has run before opening the main screen, then
					// finishes the hosting activity so that Back does not return to the tutorial.
					new MyUtility(getActivity()).savePrefs(Constants.SP_HASRUNTUTORIAL, true);
					startActivity(new Intent(getActivity(), MainActivity.class));
					getActivity().finish();
				}
			});
		}
		return v;
	}
}
