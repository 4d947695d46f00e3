/*
 * Fills list rows from IconTextItem objects. Each row's drawable goes into the view with id Icon
 * and its label into the view with id Name, in the layout whose id is passed in. A recycled row
 * view is reused when given; otherwise a new one is inflated.
 */
package com.taltero.mobile.core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

public class IconTextAdapter extends ArrayAdapter {

    private int layoutResId;
    private List items;
    private LayoutInflater inflater;

    public IconTextAdapter(Context context, int textViewResId, List items) {
        super(context, textViewResId, items);
        this.layoutResId = textViewResId;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
        }
        // Every list element must be an IconTextItem or this cast throws ClassCastException. A
        // layout lacking either view skips that field instead of failing.
        IconTextItem item = (IconTextItem) items.get(position);
        ImageView icon = (ImageView) view.findViewById(R.id.Icon);
        if (icon != null) {
            icon.setImageDrawable(item.getIcon());
        }
        TextView label = (TextView) view.findViewById(R.id.Name);
        if (label != null) {
            label.setText(item.getLabel());
        }
        return view;
    }
}
