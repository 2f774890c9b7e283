/*
 * Builds list rows for MenuItem objects, inflating a new menulayout row for each position that
 * shows only the item's description, with its icon hidden.
 */
package lantatix.tools.coolalarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {
    private Context context;
    private ArrayList<MenuItem> myMenu;
    private RelativeLayout rl_menu;
    private ImageView iv_menuIcon;
    private TextView tv_menuDescription;

    public MenuItemAdapter(Context context, int textViewResourceId,
                           List<MenuItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        // The cast requires the caller to pass an ArrayList; any other List type throws
        // ClassCastException here.
        this.myMenu = (ArrayList<MenuItem>) objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is ignored, so every call inflates a new row.
        View rowView = inflater.inflate(R.layout.menulayout, parent, false);

        rl_menu = (RelativeLayout) rowView.findViewById(R.id.rl_menu);
        iv_menuIcon = (ImageView) rowView.findViewById(R.id.iv_menuIcon);
        // The icon is hidden with GONE on every row, so the text takes its space.
        iv_menuIcon.setVisibility(View.GONE);
        tv_menuDescription = (TextView) rowView.findViewById(R.id.tv_menuDescription);
        tv_menuDescription.setText(myMenu.get(position).getMenuDescription());

        return rowView;
    }

}
