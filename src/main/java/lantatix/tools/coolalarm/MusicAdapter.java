/*
 * Builds list rows for Music objects, inflating a new musiclayout row for each position. A
 * selected item gets a gray background and a visible select label, while an unselected one stays
 * transparent with the label hidden. An item marked as used shows the isUsed icon. The view fields
 * only hold the most recently built row.
 */
package lantatix.tools.coolalarm;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends ArrayAdapter<Music> {
    private Context context;
    private ArrayList<Music> musics;
    private TextView tv_musicname, tv_select;
    private ImageView iv_isUsed;
    private RelativeLayout rl;
    private Resources res;
    private int bkgcolor;

    public MusicAdapter(Context context, int textViewResourceId,
                        List<Music> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        res = context.getResources();

        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        this.musics = (ArrayList<Music>) objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row.
        View rowView = inflater.inflate(R.layout.musiclayout, parent, false);

        rl = (RelativeLayout) rowView.findViewById(R.id.rl_musiclayout);
        tv_musicname = (TextView) rowView.findViewById(R.id.tv_musicname);
        tv_select = (TextView) rowView.findViewById(R.id.tv_select);
        iv_isUsed = (ImageView) rowView.findViewById(R.id.iv_isUsed);

        rl.setBackgroundColor(musics.get(position).isSelected() ? res.getColor(R.color.gray) : res.getColor(android.R.color.transparent));
        tv_musicname.setText(musics.get(position).getMusicName());
        tv_select.setVisibility(musics.get(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not the
        // item is used.
        iv_isUsed.setVisibility(!musics.get(position).isUsed() ? View.INVISIBLE : View.VISIBLE);

        return rowView;
    }

}
