/*
 * Shows three image tabs, general, music and photo, and reports the chosen one to the host
 * activity. onAttach stores the resources and requires the activity to implement
 * OnNavigationChangedListener. onCreateView binds the tabs to a shared click listener, and
 * onActivityCreated paints them from currentChoice, which defaults to GENERAL. A click paints the
 * chosen tab samsungblue and the others dimmed, records the choice and calls the listener. The
 * views must exist before onActivityCreated paints them, so that order is what this code relies
 * on.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class NavigationFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_navigation, container,
                false);

        iv_general = (ImageView) v.findViewById(R.id.iv_general);
        iv_music = (ImageView) v.findViewById(R.id.iv_music);
        iv_photo = (ImageView) v.findViewById(R.id.iv_photo);


        // One listener serves all three tabs and tells them apart by view id.
        iv_general.setOnClickListener(onClick);
        iv_music.setOnClickListener(onClick);
        iv_photo.setOnClickListener(onClick);

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        res = activity.getResources();

        // Any host that does not implement the listener makes attach throw ClassCastException with
        // the activity's string as the message.
        if (activity instanceof OnNavigationChangedListener) {
            listener = (OnNavigationChangedListener) activity;
        } else {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Until a tab is clicked, GENERAL is treated as current.
        if (currentChoice == null)
            currentChoice = NavigationChoice.GENERAL;

        // All tabs are dimmed first, then the current one is cleared to transparent below.
        iv_general.setBackgroundColor(res.getColor(R.color.dimmedsamsungblue));
        iv_music.setBackgroundColor(res.getColor(R.color.dimmedsamsungblue));
        iv_photo.setBackgroundColor(res.getColor(R.color.dimmedsamsungblue));

        switch (currentChoice) {
            case GENERAL:
                iv_general.setBackgroundColor(res
                        .getColor(android.R.color.transparent));
                break;
            case MUSIC:
                iv_music.setBackgroundColor(res
                        .getColor(android.R.color.transparent));
                break;
            case PHOTO:
                iv_photo.setBackgroundColor(res
                        .getColor(android.R.color.transparent));
                break;
        }
    }

    private OnNavigationChangedListener listener;
    private Resources res;
    private ImageView iv_general, iv_music, iv_photo;

    private final View.OnClickListener onClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int vid = v.getId();

            NavigationChoice choice;
            switch (vid) {
                case R.id.iv_music:
                    choice = NavigationChoice.MUSIC;
                    iv_general.setBackgroundColor(res
                            .getColor(R.color.dimmedsamsungblue));
                    iv_music.setBackgroundColor(res
                            .getColor(R.color.samsungblue));
                    iv_photo.setBackgroundColor(res
                            .getColor(R.color.dimmedsamsungblue));

                    break;
                case R.id.iv_photo:
                    choice = NavigationChoice.PHOTO;
                    iv_general.setBackgroundColor(res
                            .getColor(R.color.dimmedsamsungblue));
                    iv_music.setBackgroundColor(res
                            .getColor(R.color.dimmedsamsungblue));
                    iv_photo.setBackgroundColor(res
                            .getColor(R.color.samsungblue));
                    break;
                // Any id other than music or photo, including iv_general, selects GENERAL.
                default:
                    choice = NavigationChoice.GENERAL;
                    iv_general.setBackgroundColor(res
                            .getColor(R.color.samsungblue));
                    iv_music.setBackgroundColor(res
                            .getColor(R.color.dimmedsamsungblue));
                    iv_photo.setBackgroundColor(res
                            .getColor(R.color.dimmedsamsungblue));
                    break;
            }

            // Recorded so that a later onActivityCreated call on this instance paints this tab
            // instead of GENERAL.
            currentChoice = choice;
            listener.onNavigationChanged(choice);
        }
    };

    // Container Activity must implement this interface
    public interface OnNavigationChangedListener {
        /**
         * Called on every click, including a repeat click on the tab that is already chosen.
         */
        public void onNavigationChanged(NavigationChoice choice);
    }

    /**
     * Kept only in this instance; it is not written to the saved-state Bundle.
     */
    private NavigationChoice currentChoice;

    public enum NavigationChoice {
        GENERAL, MUSIC, PHOTO
    }

}
