/*
 * Binds each OverlayFile of a list to a row showing its name and a check box, and writes check box
 * clicks straight back into that OverlayFile's enabled flag. Rows are recycled: a new row has its
 * views looked up once and kept in a ViewHolder on the row's tag, and a reused row takes them from
 * that holder. The check box's own tag points at the item the row currently shows, so the one
 * listener made per row serves whichever item the row holds.
 */
package com.ixtaro.mapover.overlays;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixtaro.mapover.R;
import com.ixtaro.mapover.model.OverlayFile;

import java.util.List;

class OverlayFileListAdapter extends ArrayAdapter<OverlayFile> {
    private static final String LOG_TAG = OverlayFileListAdapter.class.getSimpleName();

    private final Context context;
    private final List<OverlayFile> overlayNames;

    /**
     * The context must be an Activity, because getView casts it to one to get a layout inflater.
     * The list is kept by reference, so a caller that changes it and then calls
     * notifyDataSetChanged sees the new rows.
     */
    OverlayFileListAdapter(Context context, List<OverlayFile> values) {
        super(context, R.layout.row_overlay_file_layout, values);
        this.context = context;
        this.overlayNames = values;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        TextView name;
        CheckBox chkSelected;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.row_overlay_file_layout, parent, false);
            name = convertView.findViewById(R.id.tvName);
            chkSelected = convertView.findViewById(R.id.chkSelected);

            chkSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox chk = (CheckBox) v;
                    OverlayFile overlayFile = (OverlayFile) chk.getTag();
                    if (chk.isChecked()) {
                        overlayFile.setEnabled(true);
                    } else {
                        overlayFile.setEnabled(false);
                    }
                }
            });
            convertView.setTag(new ViewHolder(chkSelected, name));
        } else {
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            chkSelected = viewHolder.getChkSelected();
            name = viewHolder.getName();
        }

        OverlayFile overlayFile = overlayNames.get(position);
        name.setText(overlayFile.getName());
        if (overlayFile.isEnabled()) {
            chkSelected.setChecked(true);
        } else {
            chkSelected.setChecked(false);
        }
        // This tag is set on every bind, so a reused row's click listener updates this item and
        // not the one the row showed before. setChecked above fires no click, so binding never
        // changes the enabled flag.
        chkSelected.setTag(overlayFile);

        return convertView;
    }

    private class ViewHolder {
        private final CheckBox chkSelected;
        private final TextView name;

        ViewHolder(CheckBox checkBox, TextView textView) {
            this.chkSelected = checkBox;
            this.name = textView;
        }

        CheckBox getChkSelected() {
            return chkSelected;
        }

        TextView getName() {
            return name;
        }
    }
}
