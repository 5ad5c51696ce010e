/*
 * Fills the navigation drawer with one row per menu label. The label at each position is paired
 * with the drawable at the same index of `R.array.nav_menus_icons`, so both arrays must share
 * length and order.
 */
package com.lanmerix.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmerix.R;

public class NavDrawerAdapter extends ArrayAdapter<String>
{
    static Context _context;
    String[] _menus;
    TypedArray _nav_menus_icons;

    public NavDrawerAdapter(Context context, int textViewResourceId, String[] objects)
    {
        super(context, textViewResourceId, objects);

        _context = context;
        _menus = objects;

        // Kept open for the adapter's lifetime because icons are read from it on every `getView`.
        _nav_menus_icons = context.getResources().obtainTypedArray(R.array.nav_menus_icons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Inflates a new row on every call without reusing `convertView`, and casts the context to
        // Activity to reach its inflater.
        View rowView = ((Activity)_context).getLayoutInflater().inflate(R.layout.item_nav_drawer, null);
        ImageView iconView = rowView.findViewById(R.id.imageView);
        iconView.setImageDrawable(_nav_menus_icons.getDrawable(position));
        TextView labelView = rowView.findViewById(R.id.text_unplayed);
        labelView.setText(_menus[position]);

        return rowView;
    }
}
