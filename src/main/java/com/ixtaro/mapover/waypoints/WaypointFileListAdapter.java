/*
 * Binds each WaypointFile in a list to a row that shows its name and a checkbox for its enabled
 * flag. Each row is inflated once and then recycled through a ViewHolder kept in the row's tag.
 * Ticking the checkbox writes the flag straight back onto the item that row is showing.
 */
package com.ixtaro.mapover.waypoints;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.WaypointFile;

import java.util.List;

class WaypointFileListAdapter extends ArrayAdapter<WaypointFile> {

    /**
     * Cast to Activity when a row is inflated, so the adapter must be built with an Activity
     * context.
     */
    private final Context context;
    /**
     * Holds the caller's list itself, so the caller's later edits appear after
     * notifyDataSetChanged.
     */
    private final List<WaypointFile> items;

    public WaypointFileListAdapter(Context context, List<WaypointFile> items) {
        super(context, R.layout.row_gpx_list_layout, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox chkSelected;
        TextView tvName;
        if (convertView == null) {
            // Create a new view
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.row_gpx_list_layout, parent, false);

            tvName = convertView.findViewById(R.id.tvName);
            chkSelected = convertView.findViewById(R.id.chkSelected);
            // The listener is attached once per inflated row. It finds its item through the
            // checkbox tag, not a captured position, because the row may later be recycled for
            // another item.
            chkSelected.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    WaypointFile wf = (WaypointFile) cb.getTag();
                    if (cb.isChecked()) {
                        wf.setEnabled(true);
                    } else {
                        wf.setEnabled(false);
                    }
                }
            });
            ViewHolder vh = new ViewHolder(chkSelected, tvName);
            convertView.setTag(vh);
        } else {
            // Recycle existing view
            ViewHolder vh = (ViewHolder) convertView.getTag();
            chkSelected = vh.getChkSelected();
            tvName = vh.getName();
        }

        WaypointFile waypointFile = items.get(position);
        tvName.setText(waypointFile.getName());

        if (items.get(position).isEnabled()) {
            chkSelected.setChecked(true);
        } else {
            chkSelected.setChecked(false);
        }

        // Rebinding the tag on every call keeps this row's single listener pointing at the item
        // the recycled row now shows.
        chkSelected.setTag(waypointFile);
        return convertView;
    }

    /**
     * Caches the row's child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private final CheckBox chkSelected;
        private final TextView name;

        ViewHolder(CheckBox chkSelected, TextView name) {
            this.chkSelected = chkSelected;
            this.name = name;
        }

        CheckBox getChkSelected() {
            return chkSelected;
        }

        TextView getName() {
            return name;
        }
    }
}
