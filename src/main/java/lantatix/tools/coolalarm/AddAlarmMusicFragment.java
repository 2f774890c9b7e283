/*
 * Lets the user pick an alarm sound from three tabbed lists (ringtones and alarms, music, and
 * clips recorded into the app's own directory), preview a row by tapping it, and mark one row as
 * the chosen sound with its select button. onResume restores the selection from the edited alarm
 * or from the activity's storage bundle, then posts a runnable that waits for the tabs to be
 * measured before loading the first list through displayMusics. Tab clicks save the old tab's
 * scroll position and reload through displayMusics. Holding the record button records an AMR clip,
 * and long-pressing a recording offers rename or delete. packStorage hands the chosen tab, row and
 * path back to the activity.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.util.Pair;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

public class AddAlarmMusicFragment extends Fragment
{
    ////////////////////////////////////////////////////////////////////
    //// Global Variables
    ////////////////////////////////////////////////////////////////////

    // DB
    private Context context;
    private Resources res;
    private MyUtility myUtil;
    private Bundle extras;
    private DBHandler db;
    /**
     * Projection of every column, used for the playlist query in displayMusics.
     */
    private final String[] STAR = { "*" };
    /**
     * Order matters: displayMusics reads column 0 as the file path, 1 as the title and 2 as the
     * duration.
     */
    private final String[] proj = {
    		MediaStore.Audio.Media.DATA,
    		MediaStore.Audio.Media.TITLE,
    		MediaStore.Audio.Media.DURATION,
    		MediaStore.Audio.Media.IS_RINGTONE,
    	};
    private CursorLoader cl;
    private AlarmItem curr;
    private boolean isModifying;

    // GUI related
    private LinearLayout ll_navigation;
    private RelativeLayout rl_addalarmmusicparent;
    private ListView lv_music;
    private RelativeLayout rl_empty;
    private TextView emptyText;
    private TextView emptyText2;
    private TextView emptyText3;
    private ImageView iv_empty;

    // UI elements for tabs
    private TextView tv_navigation1;
    private TextView tv_navigation2;
    private TextView tv_navigation3;
    private View iv_navigation;
    /**
     * currNavigation is the tab now shown. prevNavigation starts at Integer.MIN_VALUE, meaning no
     * earlier tab, so the save-position switch in the tab click listener matches none of its cases
     * for it.
     */
    private int currNavigation = Constants.TYPERINGTONE;
    private int prevNavigation = Integer.MIN_VALUE;
    /**
     * Each screen pair holds a tab's type and the first visible row it was left at, so returning
     * to that tab scrolls back there; null means start at row 0.
     */
    private Pair<Integer,Integer> screen1;
    private Pair<Integer,Integer> screen2;
    private Pair<Integer,Integer> screen3;

    // List related Variables
    private ArrayList<Music> musics;
    /**
     * Appended to the external storage root; its "/coolalarm/" segment is what the LIKE filters in
     * displayMusics use to tell recordings apart from all other audio.
     */
    private final String myDirectory = "/media/audio/lantatix/coolalarm/";
    private MusicAdapter mAdapter;
    /**
     * currSelection is the tab and position a list opens at; usedPair is the tab and adapter row
     * of the sound confirmed with the select button, and usedPath its file path, which
     * displayMusics compares with each loaded row to flag it as used.
     */
    private Pair<Integer,Integer> currSelection;
    private Pair<Integer,Integer> usedPair;
    private String usedPath;
    /**
     * Background for the parent, the record panel, the empty view and unselected rows: the edited
     * alarm's color, or one assigned for a new alarm.
     */
    private int currentColor;

    // Special variables for recording audio
    private ImageView iv_record;
    private RelativeLayout rl_record;
    private MediaRecorder mRecorder;
    /**
     * Millisecond timestamps of a recording's start and end, used for the elapsed-seconds message
     * and the one-second minimum.
     */
    private long startTime;
    private long endTime;
    private Handler mHandler;

    // Alert Dialog
    private AlertDialog d;
    /**
     * New file name built by the rename dialog, including the ".amr" extension.
     */
    private String renameHelper;

    // MediaPlayer
    private MediaPlayer mp;
    private TextView tv_select;
    private ImageView iv_isUsed;

    // Helper Variable
    private int positionHelper;

    // Layout Params
    private RelativeLayout.LayoutParams params;

    public AddAlarmMusicFragment()
    {
    	// Retaining the instance keeps fields such as currSelection across activity re-creation,
    	// which is why onResume only seeds currSelection when it is still null.
    	setRetainInstance(true);
    }

    ////////////////////////////////////////////////////////////////////
    //// Overriding Fragment Events
    ////////////////////////////////////////////////////////////////////

    @Override
    public void onLowMemory()
    {
    	// onLowMemory can arrive before onResume has built the utility, so one is made from the
    	// context set in onAttach.
    	if (myUtil == null)
    	{
    		myUtil = new MyUtility(context);
    	}
    	myUtil.clearMemory();
    }

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_add_alarm_music, container, false);

		// Extract reference to the Layouts
		rl_addalarmmusicparent = (RelativeLayout) view.findViewById(R.id.rl_addalarmmusicparent);
		rl_record = (RelativeLayout) view.findViewById(R.id.rl_record);
		iv_record = (ImageView) view.findViewById(R.id.iv_record);
		ll_navigation = (LinearLayout) view.findViewById(R.id.ll_navigation);
		lv_music = (ListView) view.findViewById(R.id.lv_music);
		// The long-click listener is set here, while the item-click listener is set in onResume.
		lv_music.setOnItemLongClickListener(lv_musicLongClick);
		iv_navigation = view.findViewById(R.id.iv_navigation);
		tv_navigation1 = (TextView) view.findViewById(R.id.tv_navigation1);
		tv_navigation2 = (TextView) view.findViewById(R.id.tv_navigation2);
		tv_navigation3 = (TextView) view.findViewById(R.id.tv_navigation3);
        // The panel found by android.R.id.empty is later handed to setEmptyView in displayMusics.
        rl_empty = (RelativeLayout) view.findViewById(android.R.id.empty);
        emptyText = (TextView) view.findViewById(R.id.tv_empty);
        emptyText2 = (TextView) view.findViewById(R.id.tv_empty2);
        emptyText3 = (TextView) view.findViewById(R.id.tv_empty3);
        iv_empty = (ImageView) view.findViewById(R.id.iv_empty);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Setting Listeners
		rl_record.setOnTouchListener(iv_recordListener);
		iv_record.setOnTouchListener(iv_recordListener);
		tv_navigation1.setOnClickListener(tv_navigationClick);
		tv_navigation2.setOnClickListener(tv_navigationClick);
		tv_navigation3.setOnClickListener(tv_navigationClick);
	}

    @Override
    public void onResume()
    {
    	super.onResume();

        // Initiating Context and Resources
        context = getActivity().getApplicationContext();
		res = context.getResources();
        myUtil = new MyUtility(context);
        extras = getArguments();
        // An "alarmid" argument means an existing alarm is being edited.
        if (extras != null && extras.containsKey("alarmid"))
        {
        	isModifying = true;
        	db = new DBHandler(context);
        	curr = db.getAlarm(extras.getInt("alarmid"));
            Bundle storage = ((AddAlarmActivity) getActivity()).getStorage();
            // Values written earlier by packStorage take precedence over what the stored alarm
            // holds.
            if (storage != null && storage.containsKey("_screenfirst"))
            {
          		currSelection = Pair.create(storage.getInt("_screenfirst"), storage.getInt("_screensecond"));
          		usedPair = currSelection;
          		usedPath = storage.getString("_musicPath");
            }
            else
            {
          		if (currSelection == null)
          		{
          			currSelection = Pair.create(curr.getMusicLastType(), curr.getMusicLastPosition());
          		}
          		usedPair = Pair.create(curr.getMusicLastType(), curr.getMusicLastPosition());
          		usedPath = curr.getMusicPath();
            }
            // In edit mode the list always opens on the used sound's tab and row, whichever branch
            // ran above.
            currSelection = usedPair;
            // Seeds the saved scroll position for the tab of the alarm's stored sound type, so
            // switching back to that tab returns near its row.
            switch(curr.getMusicLastType())
            {
            case Constants.TYPERINGTONE:
            	screen1 = Pair.create(curr.getMusicLastType(), curr.getMusicLastPosition());
            	break;
            case Constants.TYPEMUSIC:
            	screen2 = Pair.create(curr.getMusicLastType(), curr.getMusicLastPosition());
            	break;
            case Constants.TYPERECORD:
            	screen3 = Pair.create(curr.getMusicLastType(), curr.getMusicLastPosition());
            	break;
            }
        }
        else
        {
        	isModifying = false;
        	// A new alarm keeps any retained selection, otherwise it opens the ringtone tab at row
        	// 0.
        	if (currSelection == null)
        	{
        		currSelection = Pair.create(Constants.TYPERINGTONE,0);
        	}
        }

        // Grab color if modifying
        if (extras != null && extras.containsKey("alarmid"))
        {
        	currentColor = curr.getBackgroundColor();
        }
        else
        {
           	currentColor = myUtil.assignColor();
        }
        rl_addalarmmusicparent.setBackgroundColor(currentColor);

        // Set Visiblity for the Record Button
        int currSelectionType = currSelection.first;
        if (currSelectionType == Constants.TYPERECORD)
        {
        	rl_record.setBackgroundColor(currentColor);
        	rl_record.setVisibility(View.VISIBLE);
        }
        else
        {
            rl_record.setVisibility(View.GONE);
        }

        // Set Extra Listeners and Populating ListView
		iv_navigation.post(iv_navigationRunnable);
		// The active tab's label is white and the other labels use a fixed light blue;
		// displayMusics recolors them the same way on each load.
		tv_navigation1.setTextColor(currSelectionType == Constants.TYPERINGTONE ? res.getColor(android.R.color.white) : 0xFF6AC2D6);
		tv_navigation2.setTextColor(currSelectionType == Constants.TYPEMUSIC ? res.getColor(android.R.color.white) : 0xFF6AC2D6);
		tv_navigation3.setTextColor(currSelectionType == Constants.TYPERECORD ? res.getColor(android.R.color.white) : 0xFF6AC2D6);
		lv_music.setOnItemClickListener(lv_musicItemClick);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Set here as well so onLowMemory has a context even before onResume runs.
        context = getActivity().getApplicationContext();
    }

    @Override
	public void onPause()
	{
		super.onPause();

		// Stops and releases any preview so audio does not continue once the fragment is no longer
		// in front.
		stopMusic();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		myUtil = null;
		res = null;
		db = null;
		cl = null;
		ll_navigation.removeAllViews();
		ll_navigation = null;
		rl_addalarmmusicparent.removeAllViews();
		rl_addalarmmusicparent = null;
		lv_music = null;
		mAdapter.clear();
		mAdapter = null;
		musics = null;
		iv_navigation = null;
		emptyText = null;
		tv_navigation3 = null;
		tv_navigation2 = null;
		tv_navigation1 = null;
		iv_record = null;
		curr = null;
        // The recorder and player hold native resources, so they are released before the
        // references are dropped.
        if (mRecorder != null)
        {
        	mRecorder.release();
        }
        mRecorder = null;
        d = null;
        renameHelper = null;
        if (mp != null)
        {
        	mp.release();
        }
        mp = null;
        tv_select = null;
        iv_isUsed = null;
	}

    ////////////////////////////////////////////////////////////////////
    //// My Own Methods
    ////////////////////////////////////////////////////////////////////

    public Bundle packStorage()
    {
    	// Writes the used tab, row and path under the keys onResume reads back; with nothing
    	// chosen yet the bundle is returned unchanged.
    	Bundle storage = ((AddAlarmActivity) getActivity()).getStorage();

    	if (usedPair != null)
    	{
      		storage.putInt("_screenfirst", usedPair.first);
      		storage.putInt("_screensecond", usedPair.second);
      		storage.putString("_musicPath", usedPath);
    	}

        return storage;
    }

    public void stopMusic()
    {
    	// A playing preview is stopped; a finished or failed one is released and cleared too.
    	if (mp != null)
    	{
    		// The release in finally runs even if isPlaying or stop throws, so mp is cleared in
    		// every case.
    		try
    		{
    			if (mp.isPlaying())
    				mp.stop();
    		}
    		catch(Exception ignored) { }
    		finally
    		{
    			mp.release();
    			mp = null;
    		}
    	}
    }

    ////////////////////////////////////////////////////////////////////
    //// vv All Listeners And Listener-Relevant Methods vv
    ////////////////////////////////////////////////////////////////////

    private final View.OnClickListener tv_navigationClick = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			// Three passes: decide whether the tab changes and remember the old tab, save the old
			// tab's scroll position, then choose the new tab and its saved position. Example: on
			// the ringtone tab scrolled to row 12, clicking the second tab stores (ringtone, 12)
			// in screen1 and opens the music list at screen2's row, or 0 if none was saved.
			int vid = v.getId();
			boolean needsNavigation = false;

			switch (vid)
			{
			case R.id.tv_navigation1:
				if (currNavigation != Constants.TYPERINGTONE)
				{
					needsNavigation = true;
					prevNavigation = currNavigation;
				}
				break;
			case R.id.tv_navigation2:
                if (currNavigation != Constants.TYPEMUSIC)
				{
					needsNavigation = true;
					prevNavigation = currNavigation;
                }
				break;
			case R.id.tv_navigation3:
                if (currNavigation != Constants.TYPERECORD)
				{
					needsNavigation = true;
					prevNavigation = currNavigation;
                }
				break;
			}

			// Setting Previous Screen
			if (needsNavigation)
			{
				switch (prevNavigation)
				{
				case Constants.TYPERINGTONE:
	                screen1 = Pair.create(Constants.TYPERINGTONE, lv_music.getFirstVisiblePosition());
					break;
				case Constants.TYPEMUSIC:
	                screen2 = Pair.create(Constants.TYPEMUSIC, lv_music.getFirstVisiblePosition());
					break;
				case Constants.TYPERECORD:
	                screen3 = Pair.create(Constants.TYPERECORD, lv_music.getFirstVisiblePosition());
					break;
				}
			}

            // Clicking the tab already shown skips the save and reloads that tab at its last saved
            // position.
            int nextPosition = 0;
            switch (vid)
            {
            case R.id.tv_navigation1:
                currNavigation = Constants.TYPERINGTONE;
                nextPosition = screen1 == null ? 0 : screen1.second;
                break;
            case R.id.tv_navigation2:
                currNavigation = Constants.TYPEMUSIC;
                nextPosition = screen2 == null ? 0 : screen2.second;
                break;
            case R.id.tv_navigation3:
                currNavigation = Constants.TYPERECORD;
                nextPosition = screen3 == null ? 0 : screen3.second;
                break;
            }
            Pair<Integer,Integer> nextScreen = Pair.create(currNavigation, nextPosition);
            displayMusics(getActivity(), nextScreen);
        }
    };

    private final Runnable iv_navigationRunnable = new Runnable()
	{
        @Override
        public void run()
        {
        	// A measured width of 0 means layout has not happened yet, so the check is retried
        	// every 100 ms.
        	if (tv_navigation1.getMeasuredWidth() == 0)
        	{
        		iv_navigation.postDelayed(iv_navigationRunnable, 100);
        	}
        	else
        	{
		    	if (params == null)
		    	{
			    	// The indicator is one tab wide and 5 pixels high, placed below the tab row.
			    	params = new RelativeLayout.LayoutParams(tv_navigation1.getMeasuredWidth(), 5);
			    	params.addRule(RelativeLayout.BELOW, ll_navigation.getId());
        		}
            	// The margin is the tab's type times one tab width; e.g. a type of 2 with tabs 300
            	// pixels wide gives 600. displayMusics then moves it to currSelection's tab.
            	if (usedPair != null)
				{
            		params.leftMargin = (usedPair.first * tv_navigation1.getMeasuredWidth());
				}
            	else
            	{
                	params.leftMargin = (currNavigation * tv_navigation1.getMeasuredWidth());
            	}
        		iv_navigation.setLayoutParams(params);
        		// The list opens on currSelection's tab, so that tab becomes the current one.
        		currNavigation = currSelection.first;
            	displayMusics(getActivity(), currSelection);
        	}
        }
    };

    private final AdapterView.OnItemLongClickListener lv_musicLongClick = new AdapterView.OnItemLongClickListener()
    {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			boolean result = false;

			// Rename and delete are offered only on the recordings tab; elsewhere false is
			// returned and the long press is not consumed.
			if (currNavigation == Constants.TYPERECORD)
			{
				// The scroll position is saved so the list reopens there after a delete.
				currSelection = Pair.create(currNavigation, lv_music.getFirstVisiblePosition());
				positionHelper = position;

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The listener below treats item 0 of the array as rename and item 1 as delete.
				builder.setItems(R.array.addalarmmusiclongclick, listener);
				builder.setTitle(musics.get(position).getMusicName());
				d = builder.create();
				d.setCancelable(true);
				d.setCanceledOnTouchOutside(true);
				d.show();
				result = true;
			}
			return result;
		}

        private final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	// The row is looked up from positionHelper, set when the dialog was opened.
            	final Music music = mAdapter.getItem(positionHelper);
                switch(which)
                {
                case 0:
                	if (d != null && d.isShowing())
                	{
                		d.dismiss();
                	}
	                final Dialog renamed = new Dialog(getActivity(), res.getInteger(R.integer.myDialog));
	                renamed.setContentView(R.layout.renamemusicdialog);
	                renamed.setCancelable(true);
	                renamed.setCanceledOnTouchOutside(true);
	                renamed.setTitle(res.getString(R.string.renamemusictitle));
	                final EditText rmdet = (EditText) renamed.findViewById(R.id.rmdet);
	                ImageView rmdyes = (ImageView) renamed.findViewById(R.id.rmdyes);
	                ImageView rmdno = (ImageView) renamed.findViewById(R.id.rmdno);
	                rmdyes.setOnClickListener(new View.OnClickListener()
	                {
						@Override
						public void onClick(View v)
						{
							// The entered text is a bare name; e.g. "wake" becomes wake.amr in the
							// same directory as the old file.
							renameHelper = rmdet.getText().toString() + ".amr";
							File renameFile = new File(music.getMusicPath());
							File newFile = new File(renameFile.getParent()+"/"+renameHelper);

							// Duplicate entry check
							if (newFile.exists())
							{
								Toast.makeText(getActivity(), res.getString(R.string.renamemusicduplicateentry), Toast.LENGTH_SHORT).show();
								return;
							}

							// The title keeps the extension, and DATE_ADDED is stored in seconds;
							// e.g. 90,500 ms becomes 90.
							ContentValues values = new ContentValues(4);
							long current = Calendar.getInstance().getTimeInMillis();

							values.put(MediaStore.Audio.AudioColumns.TITLE, renameHelper);
							values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (current / 1000));
							values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/AMR");
							values.put(MediaStore.Audio.AudioColumns.DATA, newFile.getAbsolutePath());

							// Updating the Actual File, then the Media DB: the media row, looked up
							// by its old path, follows only a file that has been renamed. A failure
							// of the update is ignored.
							if (renameFile.renameTo(newFile))
							{
								try
								{
									getActivity().getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] { music.getMusicPath() });
								}
								catch(Exception ignored) { }
							}

							renamed.dismiss();
		                    // The recordings tab is reloaded from row 0 so the list is rebuilt
		                    // from the media library.
		                    displayMusics(getActivity(), Pair.create(Constants.TYPERECORD, 0));
						}
					});
	                rmdno.setOnClickListener(new View.OnClickListener()
	                {
						@Override
						public void onClick(View v)
						{
							renamed.dismiss();
						}
					});
	                renamed.show();
                	break;
                // The media row is removed by its path first, then the file itself.
                case 1:
                	try
                	{
                		// Update the Media Library
                		getActivity().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA + "=?", new String[] { music.getMusicPath() });
                	}
                	catch(Exception ignored) { }

                	// Update the File System
            		File delete = new File(mAdapter.getItem(positionHelper).getMusicPath());
            		delete.delete();

                    // displayMusics afterwards rebuilds the list and adapter from a fresh query,
                    // reopening at the position saved on long press.
                    mAdapter.remove(music);
                    Collections.sort(musics, new Comparator<Music>()
                    {
						@Override
						public int compare(Music result1, Music result2)
						{
							return result1.getMusicName().compareToIgnoreCase(result2.getMusicName());
						}
					});
                    mAdapter.notifyDataSetChanged();
                    displayMusics(getActivity(), currSelection);
                	break;
                }
            }
        };
    };

    private AdapterView.OnItemClickListener lv_musicItemClick = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// getChildAt counts visible rows while the adapter counts all rows; e.g. position 15
			// with row 12 first visible is child 3.
			int myPosition = position - lv_music.getFirstVisiblePosition();
			Music currMusic = mAdapter.getItem(position);

			// Set all other music objects isSelected bool to false
			for (int i = 0; i < mAdapter.getCount(); i++)
			{
				if (i == position)
					continue;
				mAdapter.getItem(i).setSelected(false);
			}

			// Clear displaying selection of other listElements
            for (int i = 0; i <= lv_music.getLastVisiblePosition() - lv_music.getFirstVisiblePosition(); i++)
            {
            	if (i == myPosition)
            		continue;

                RelativeLayout rl = (RelativeLayout) lv_music.getChildAt(i);
                rl.setBackgroundColor(currentColor);
                tv_select = (TextView) ((RelativeLayout) lv_music.getChildAt(i)).getChildAt(2);
                tv_select.setVisibility(View.INVISIBLE);
            }

            // Change clicked View to reflect currently selected Option
            boolean selected = !currMusic.isSelected();
            mAdapter.getItem(position).setSelected(selected);
            RelativeLayout rl = (RelativeLayout) lv_music.getChildAt(myPosition);
            if (selected)
			{
				rl.setBackgroundColor(res.getColor(R.color.gray));
			}
            else
			{
            	rl.setBackgroundColor(currentColor);
			}

            // Play Music
            stopMusic();
            if (selected)
			{
                mp = new MediaPlayer();
                try
				{
                	mp.setDataSource(currMusic.getMusicPath());
					mp.prepare();
					mp.setVolume(0.5f, 0.5f);
					mp.setLooping(false);
					mp.start();
				}
                catch(Exception ignored) { }
			}

            // Display the select button if selected
            tv_select = (TextView) ((RelativeLayout) lv_music.getChildAt(myPosition)).getChildAt(2);
            if (selected)
            {
                tv_select.setVisibility(View.VISIBLE);
                // The tag carries the adapter position for tv_selectClick.
                tv_select.setTag(position);
                tv_select.setOnClickListener(tv_selectClick);
            }
            else
            {
            	tv_select.setVisibility(View.INVISIBLE);
            }
		}
    };

    private final View.OnClickListener tv_selectClick = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			int position = (Integer) v.getTag();

			// Only act on a row that is currently displayed
			if (position >= lv_music.getFirstVisiblePosition() && position <= lv_music.getLastVisiblePosition())
			{
            	// Clearing every other item's flag keeps at most one row marked as used.
            	for (int i = 0; i < mAdapter.getCount(); i++)
				{
					if (i == position)
						continue;
		            mAdapter.getItem(i).setUsed(false);
				}

            	mAdapter.getItem(position).setUsed(true);

	            // Remove "isUsed" qualifier from all displayed Rows
	            for (int i = 0; i <= lv_music.getLastVisiblePosition() - lv_music.getFirstVisiblePosition(); i++)
	            {
	            	iv_isUsed = (ImageView) ((RelativeLayout) lv_music.getChildAt(i)).getChildAt(1);
	            	iv_isUsed.setVisibility(View.INVISIBLE);
	            }

	            // Adjusting Select Button and isUsed image for selected entry
				int myPosition = position - lv_music.getFirstVisiblePosition();
				tv_select = (TextView) ((RelativeLayout) lv_music.getChildAt(myPosition)).getChildAt(2);
				tv_select.setVisibility(View.INVISIBLE);
				iv_isUsed = (ImageView) ((RelativeLayout) lv_music.getChildAt(myPosition)).getChildAt(1);
				iv_isUsed.setVisibility(View.VISIBLE);

				// Set Data for remembering position and path of currently selected config
				usedPair = Pair.create(currNavigation, position);
				usedPath = musics.get(position).getMusicPath();

				// Set currentSelection pair along with used Pair
				currSelection = usedPair;

				// Stop currently playing music
				stopMusic();
			}
		}
    };

	private final View.OnTouchListener iv_recordListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent motionEvent)
		{
			int action = motionEvent.getAction();
            String myAudioFileSavePath;

            // Pressing down starts a recording; lifting or cancelling stops it.
            if (action == MotionEvent.ACTION_DOWN)
			{
            	iv_record.setImageResource(R.drawable.mic_on);

            	// Saving Directory Variables
        		myAudioFileSavePath = Environment.getExternalStorageDirectory().getPath();
        		myAudioFileSavePath += myDirectory;
        		if (!new File(myAudioFileSavePath).exists())
        		{
        			new File(myAudioFileSavePath).mkdirs();
        		}
        		// Filename Declaration
        		String dateString = new SimpleDateFormat("yyyy-MMM-dd-HH-mm-ss", Locale.US).format(new Date());
				String myAudioFileName = dateString + ".amr";
				try
				{
					// Generate Filename and Path
					audioFile = new File(myAudioFileSavePath + myAudioFileName);
					lastSoundPath = myAudioFileSavePath + myAudioFileName;
				} catch (Exception e)
				{
					return true;
				}

				// Setup for recording the Audio
				mRecorder = new MediaRecorder();
		        try
				{
		        	// Trying to setup the MediaRecorder
		        	mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				}
		        catch (Exception e)
				{
		        	try
					{
		        		// If failed try again with the default source
		            	mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
					}
		        	catch (Exception e1)
					{
					}
				}
		        // MediaRecorder requires this order: source, output format, encoder, output file,
		        // prepare, then start.
		        try
				{
			        // Setting MediaRecorder attribtues
			        // AMR, as the file's name and its media row say
			        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			        mRecorder.setOutputFile(audioFile.getAbsolutePath());

			        // Starting the Recording
					mRecorder.prepare();
					mRecorder.start();

					// Showing Recording dialog
					startTime = Calendar.getInstance().getTimeInMillis();
					// A non-cancelable dialog stays up while recording; dismissing it reloads the
					// recordings tab through recordDismissListener.
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), res.getInteger(R.integer.myDialog)));
					builder.setCancelable(false);
					builder.setMessage(res.getString(R.string.addalarmmusicrecording));
					d = builder.create();
					d.setOnDismissListener(recordDismissListener);
					d.show();

                    // Creating Handler to display Timer Messages
					mHandler = new Handler();
            		mHandler.post(mRunnable);

            		// Display a toast to inform the User that Recording has started
            		Toast.makeText(context, res.getString(R.string.addalarmmusicrecordingstart), Toast.LENGTH_LONG).show();

            		// Vibrate to indicate start of recording, only once it has started
            		Vibrator v2 = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            		v2.vibrate(100L);
				}
		        catch (Exception e)
				{
				}
			}
			// A cancelled gesture ends the recording as a release does.
			else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
			{
            	iv_record.setImageResource(R.drawable.mic_off);

            	// A recording shorter than 1000 ms is reported as too short and is not added to
            	// the media library.
            	endTime = Calendar.getInstance().getTimeInMillis();
            	try
				{
            		// Stopping the Recording
            		mRecorder.stop();

            		if ((endTime-startTime) < 1000)
            		{
            			Toast.makeText(context, res.getString(R.string.addalarmmusicrecordingtooshort), Toast.LENGTH_LONG).show();
            		}
            		else
            		{
            			// Adding file to the Media Library
            			addRecordingToMediaLibrary();
            		}
				}
            	catch (Exception e)
				{
            		// stop throws when nothing was recorded, as after a very short tap
            		Toast.makeText(context, res.getString(R.string.addalarmmusicrecordingtooshort), Toast.LENGTH_LONG).show();
				}
            	finally
				{
            		// Released in finally so the recorder is freed whether stop succeeded or
            		// threw, and the timer is stopped by removing its callbacks.
            		mRecorder.release();
            		if (mHandler != null)
					{
            			mHandler.removeCallbacksAndMessages(null);
					}
				}

        		// Dismissal triggers recordDismissListener, which reloads the recordings tab so a
        		// new clip appears.
        		if (d != null && d.isShowing())
        		{
        			d.dismiss();
        		}
			}
			return true;
		}

		// Runnable is used for displaying recording Dialog
		private final Runnable mRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Whole seconds since start are shown; e.g. 3,400 ms elapsed shows 3.
				if (!d.isShowing())
				{
					d.show();
				}
				d.setMessage(res.getString(R.string.addalarmmusicrecording) + ((Calendar.getInstance().getTimeInMillis()-startTime)/1000) + " " + res.getString(R.string.addalarmmusicrecording2));
				mHandler.postDelayed(mRunnable, 1000);
			}
		};

		public final DialogInterface.OnDismissListener recordDismissListener = new DialogInterface.OnDismissListener()
		{
		    @Override
		    public void onDismiss(DialogInterface dialog)
		    {
                displayMusics(getActivity(), Pair.create(Constants.TYPERECORD, 0));
            }
		};

		// State of the recording in progress; this d is the listener's own recording dialog,
		// separate from the fragment's field of that name.
		File audioFile;
		AlertDialog d;
		String lastSoundPath;
		// Method for introducing the file to MediaLibrary
		protected void addRecordingToMediaLibrary()
		{
			// Inserting a media row with the file's path lets the recordings query in
			// displayMusics find the clip.
			ContentValues values = new ContentValues(4);
			long current = Calendar.getInstance().getTimeInMillis();

			values.put(MediaStore.Audio.AudioColumns.TITLE, audioFile.getName());
			values.put(MediaStore.Audio.AudioColumns.DATE_ADDED, (int) (current / 1000));
			values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/AMR");
			values.put(MediaStore.Audio.AudioColumns.DATA, audioFile.getAbsolutePath());
			ContentResolver contentResolver = context.getContentResolver();

			Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			contentResolver.insert(base, values);
		}
    };

    /**
	 * This Method displays the songs given the input
	 *
	 * @param activity activity used for the queries and the adapter
	 * @param screen pair of list type and first visible position
	 *
	 * List types
	 * 1) 0 = Ringtones and Alarm Sounds
	 * 2) 1 = Only Music Sounds
	 * 3) 2 = "CoolAlarm Recorded" Mode
	 */

	private void displayMusics(Activity activity, Pair<Integer,Integer> screen)
	{
		// Builds a per-tab selection, removes playlists with an empty name, loads matching
		// external and then internal audio into one list, flags the used path, sorts by name and
		// installs a new adapter scrolled to screen's position.
		musics = new ArrayList<Music>();

	    // Extracts the Music Columns and displays the HeaderRow
		int selectionHelper = screen.first;
        String selection;
        String[] selectionArg;
        rl_empty.setBackgroundColor(currentColor);
		rl_empty.setVisibility(View.INVISIBLE);
		switch(selectionHelper)
		{
		// Music Roll
		case Constants.TYPEMUSIC:
            rl_record.setVisibility(View.GONE);
			// The "/coolalarm/" path test keeps recordings out of the music and ringtone tabs; the
			// recordings tab selects only those paths.
			selection = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.DATA + " NOT LIKE '%/coolalarm/%'";
			selectionArg = null;
			emptyText.setText(res.getString(R.string.musicemptytext0));
			emptyText2.setVisibility(View.GONE);
			emptyText3.setVisibility(View.GONE);
			iv_empty.setVisibility(View.GONE);
			break;
		// Recorded Roll
		case Constants.TYPERECORD:
            rl_record.setBackgroundColor(currentColor);
			rl_record.setVisibility(View.VISIBLE);
			selection = MediaStore.Audio.Media.DATA + " LIKE '%/coolalarm/%'";
            selectionArg = null;
            emptyText.setText(res.getString(R.string.musicemptytext1));
			emptyText2.setText(res.getString(R.string.musicemptytext2));
			emptyText3.setText(res.getString(R.string.musicemptytext3));
			emptyText3.setVisibility(View.VISIBLE);
			emptyText2.setVisibility(View.VISIBLE);
			iv_empty.setVisibility(View.VISIBLE);
			break;
		// Ringtone and Alarm Roll
		default:
            rl_record.setVisibility(View.GONE);
        	selection = "(" + MediaStore.Audio.Media.IS_RINGTONE + "=1" + " OR " + MediaStore.Audio.Media.IS_ALARM + "=1)" + " AND " + MediaStore.Audio.Media.DATA + " NOT LIKE '%/coolalarm/%'";
        	selectionArg = null;
        	emptyText.setText(res.getString(R.string.musicemptytext0));
        	emptyText2.setVisibility(View.GONE);
        	emptyText3.setVisibility(View.GONE);
        	iv_empty.setVisibility(View.GONE);
			break;
		}

        // This query is for deleting stale Playlist Entries, nothing more.
        cl = null;
        Uri playlist_uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        // Column 0 is read as the playlist id and column 1 as a name; a row is deleted only when
        // the query returns at least two playlists and that name is non-null and empty.
        Cursor cursor = activity.managedQuery(playlist_uri, STAR, null, null, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++)
            {
               	if (cursor.getCount() >= 2)
               	{
                	int id = cursor.getInt(0);
                	if (cursor.getString(1) != null)
                	{
	                	int length = cursor.getString(1).length();
	                	if (length <= 0)
	                	{
	                		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
	                		activity.getContentResolver().delete(uri, null, null);
	                	}
               	  	}
               	}
            	cursor.moveToNext();
            }
        }

		// Querying the external audio content
		cl = new CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, selectionArg, null);
		// loadInBackground runs synchronously on the calling thread here; each cursor is closed
		// after its rows are copied.
		cursor = cl.loadInBackground();
        musics = new ArrayList<Music>();
        if (cursor != null)
        {
            for (int i = 0; i < cursor.getCount(); i++)
            {
                cursor.moveToPosition(i);

                Music music = new Music(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
                // A row whose path equals usedPath is flagged, so the used marker survives reloads
                // and tab switches.
                if (usedPath != null && usedPath.equals(music.getMusicPath()))
                {
                	music.setUsed(true);
                }
                musics.add(music);
            }
            cursor.close();
        }

		// Querying the internal audio content
		cl = new CursorLoader(context, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, proj, selection, selectionArg, null);
		cursor = cl.loadInBackground();
		if (cursor != null)
		{
			for (int i = 0; i < cursor.getCount(); i++) {
			    cursor.moveToPosition(i);

			    Music music = new Music(cursor.getString(0), cursor.getString(1), cursor.getLong(2));
			    if (usedPath != null && usedPath.equals(music.getMusicPath()))
			    {
			    	music.setUsed(true);
			    }
			    musics.add(music);
			}
			cursor.close();
		}

        // Sorting the List, so it is displayed correctly
        Collections.sort(musics, new Comparator<Music>()
        {
			@Override
			public int compare(Music result1, Music result2) {
				return result1.getMusicName().compareToIgnoreCase(result2.getMusicName());
			}
		});

        mAdapter = new MusicAdapter(activity, R.layout.musiclayout, musics);
		lv_music.setAdapter(mAdapter);

		// Display the Music Files
		lv_music.setSelection(screen.second);
		tv_navigation1.setTextColor(selectionHelper == Constants.TYPERINGTONE ? res.getColor(android.R.color.white) : 0xFF6AC2D6);
		tv_navigation2.setTextColor(selectionHelper == Constants.TYPEMUSIC ? res.getColor(android.R.color.white) : 0xFF6AC2D6);
		tv_navigation3.setTextColor(selectionHelper == Constants.TYPERECORD ? res.getColor(android.R.color.white) : 0xFF6AC2D6);
		// Moves the indicator under this screen's tab, using params built by
		// iv_navigationRunnable.
		params.leftMargin = (selectionHelper * tv_navigation1.getMeasuredWidth());
		iv_navigation.setLayoutParams(params);
		rl_empty.setVisibility(View.VISIBLE);
		// ListView shows the empty panel only while the adapter has no rows.
		lv_music.setEmptyView(rl_empty);
   }
}
