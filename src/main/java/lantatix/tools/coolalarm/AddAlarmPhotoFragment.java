/*
 * Lets the user choose the alarm's background picture and holds the choice in this fragment, not
 * the database, until the screen saves. onCreate loads the stored picture in edit mode, and the
 * pick button opens the gallery. onActivityResult turns the answer into a file path and an EXIF
 * rotation, and onResume draws the result. packStorage copies path and rotation into the
 * activity's shared storage bundle; AddAlarmActivity calls it before save and preview.
 */
package lantatix.tools.coolalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lantatix.tools.coolalarm.util.Constants;
import lantatix.tools.coolalarm.util.MyUtility;

/**
 * Photo tab of the add or edit alarm screen: the picture AlarmReceiver shows behind the alarm,
 * picked from the gallery and turned by its EXIF rotation. In edit mode ("alarmid" in the
 * arguments) it starts from the stored alarm's picture.
 */
public class AddAlarmPhotoFragment extends Fragment
{
	private Context context;
	private Resources res;
	private Bundle extras;
	private AlarmItem curr;
	/**
	 * These defaults stand until edit mode or a gallery pick replaces them.
	 */
	private String picPath = Constants.defaultpicpath;
	private int picRotation = Constants.defaultcurrentrotation;

	private RelativeLayout rl_addalarmphotoparent;
	private ImageView iv_addalarmphoto;
	private TextView tv_pickphoto;

	public AddAlarmPhotoFragment()
	{
		// The retained instance keeps the picked picture through a configuration change.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs once for the retained instance, so a picked picture is not replaced by the stored
		// one when the tab resumes.
		extras = getArguments();
		if (extras != null && extras.containsKey("alarmid"))
		{
			curr = new DBHandler(getActivity().getApplicationContext()).getAlarm(extras.getInt("alarmid"));
			picPath = curr.getPicPath();
			picRotation = curr.getPicRotation();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_add_alarm_photo, container, false);
		rl_addalarmphotoparent = (RelativeLayout) view.findViewById(R.id.rl_addalarmphotoparent);
		iv_addalarmphoto = (ImageView) view.findViewById(R.id.iv_addalarmphoto);
		tv_pickphoto = (TextView) view.findViewById(R.id.tv_pickphoto);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		tv_pickphoto.setOnClickListener(pickClick);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The context is taken again on every resume because the retained instance outlives the
		// activity it was first attached to.
		context = getActivity().getApplicationContext();
		res = context.getResources();
		// the same background colour as the other two tabs
		rl_addalarmphotoparent.setBackgroundColor(curr != null ? curr.getBackgroundColor()
				: new MyUtility(context).assignColor());
		// The picture is redrawn on every resume, which also follows a gallery pick, so the image
		// always matches picPath and picRotation.
		showPicture();
	}

	private final OnClickListener pickClick = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Asks for an image from the external image store; the answer comes back to
			// onActivityResult under Constants.PIC_CODE.
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, Constants.PIC_CODE);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, another request code or missing data leaves the current picture as it
		// was.
		if (requestCode != Constants.PIC_CODE || resultCode != Activity.RESULT_OK || data == null)
			return;
		String[] proj = { MediaStore.Images.Media.DATA };
		// Asks the media store for the DATA column, the picked image's file path, because
		// showPicture and readRotation both work from a path.
		Cursor cursor = getActivity().getContentResolver().query(data.getData(), proj, null, null, null);
		if (cursor == null)
			return;
		// Only the first row is read, and an empty result keeps the old picture.
		if (cursor.moveToFirst())
		{
			picPath = cursor.getString(0);
			picRotation = readRotation(picPath);
		}
		cursor.close();
		// onResume, which follows, shows the new picture
	}

	/**
	 * The clockwise turn that the picture's EXIF orientation asks for: 0, 90, 180 or 270.
	 */
	private int readRotation(String path)
	{
		try
		{
			// Orientations other than the three plain turns, mirrored ones included, read as 0. A
			// missing tag reads as NORMAL and so also gives 0.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL))
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (Exception e)
		{
			// A file that cannot be read gives 0, so a bad path never breaks the pick.
			return 0;
		}
	}

	/**
	 * Shows the picture turned by its rotation, or default_background when there is none or it
	 * cannot be read.
	 */
	private void showPicture()
	{
		int width = res.getInteger(R.integer.addalarmphotowidth);
		int height = res.getInteger(R.integer.addalarmphotoheight);
		Bitmap picture = null;
		// Decoding is bounded by the addalarmphotowidth and addalarmphotoheight integer resources,
		// so a large camera photo is not loaded at full size.
		if (picPath != null)
			picture = MyUtility.decodeSampledBitmapFromFile(picPath, width, height);
		if (picture == null)
		{
			iv_addalarmphoto.setImageBitmap(MyUtility.decodeSampledBitmapFromResource(res,
					R.drawable.default_background, width, height));
			return;
		}
		Matrix m = new Matrix();
		// Turns the picture clockwise by picRotation degrees; a 400x300 decode with rotation 90
		// becomes 300x400. The final true filters the pixels while turning.
		m.postRotate(picRotation);
		iv_addalarmphoto.setImageBitmap(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(),
				picture.getHeight(), m, true));
	}

	public Bundle packStorage()
	{
		Bundle storage = ((AddAlarmActivity) getActivity()).getStorage();
		// These values go into the activity's bundle, not a copy, so the activity's own
		// packStorage sees them at once.
		storage.putString(Constants.PICPATH, picPath);
		storage.putInt(Constants.PICROTATION, picRotation);
		return storage;
	}
}
