/*
 * Shows every marker type in a grid, each cell with its icon and description, in one of two modes
 * chosen by the constructor. With a multi-choice listener, each cell shows a checkbox that is
 * ticked unless its marker id is in the unchecked set, and toggling it reports the cell position
 * and the new state. With a single-click listener, a tap on a cell reports its position. The
 * marker tables are loaded before the adapter reads them, and the OK button only dismisses the
 * dialog.
 */
package com.pellavo.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.android.R;
import com.pellavo.common.util.PostMapMarker;

import java.util.Set;

public class MarkerPickerDialog extends Dialog {

    /**
     * Filter mode. Positions passed to the listener index PostMapMarker.SORTED_MARKER_ID rather
     * than being marker ids, so the receiver maps them back through that array.
     */
    public MarkerPickerDialog(Context context,
            Set<Integer> uncheckedMarkers,
            DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
        super(context);
        PostMapMarker.loadMarkers(context.getResources());
        setTitle(R.string.dialog_marker_filter_title);
        setup(new MarkerAdapter(this, uncheckedMarkers,
                null, multiChoiceListener));
    }

    /**
     * Picker mode. The dialog stays open after a pick, and the listener receives the dialog so it
     * can dismiss it.
     */
    public MarkerPickerDialog(Context context,
            DialogInterface.OnClickListener singleClickListener) {
        super(context);
        PostMapMarker.loadMarkers(context.getResources());
        setTitle(R.string.dialog_marker_picker_title);
        setup(new MarkerAdapter(this, null,
                singleClickListener, null));
    }

    private void setup(MarkerAdapter ma) {
        setContentView(R.layout.marker_picker_dialog);
        setCancelable(true);
        GridView grid = (GridView) findViewById(R.id.gridview_marker_picker);
        grid.setAdapter(ma);
        Button btnOK = (Button) findViewById(R.id.button_marker_dialog_yes);
        btnOK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    static class MarkerAdapter extends BaseAdapter {

        Dialog mDialog;
        private DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
        private DialogInterface.OnClickListener singleClickListener;
        private LayoutInflater mLI;
        // Unchecked List maintain the uncheck filter to display
        private Set<Integer> uncheckedMarkers;

        /**
         * If both listeners are given, the multi-choice listener takes precedence. With neither,
         * cells only display.
         */
        public MarkerAdapter(Dialog d, Set<Integer> uncheckedMarkers,
                DialogInterface.OnClickListener singleClickListener,
                DialogInterface.OnMultiChoiceClickListener multiChoiceListener) {
            mDialog = d;
            mLI = LayoutInflater.from(d.getContext());
            this.singleClickListener = singleClickListener;
            this.multiChoiceListener = multiChoiceListener;
            this.uncheckedMarkers = uncheckedMarkers;
        }

        public int getCount() {
            return PostMapMarker.SORTED_MARKER_ID.length;
        }

        public Object getItem(int position) {
            // Cells carry no item object; a cell is identified by its position or by the marker id
            // from getItemId.
            return null;
        }

        public long getItemId(int position) {
            return PostMapMarker.SORTED_MARKER_ID[position];
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = mLI.inflate(R.layout.marker_picker_item, null);
            } else
                v = convertView;
            if (multiChoiceListener != null) {
                CheckBox cb = (CheckBox) v
                        .findViewById(R.id.checkbox_marker_picker_item_checked);
                cb.setVisibility(View.VISIBLE);
                // The set is only read here, so a rebound cell shows whatever the set holds at
                // that moment. If the receiver of the listener does not update the set, a recycled
                // cell shows the old state again.
                boolean isChecked = !uncheckedMarkers
                        .contains(PostMapMarker.SORTED_MARKER_ID[position]);
                // A recycled view still carries the listener of its previous position. It is
                // removed before setChecked, or it would report a change for that old position.
                cb.setOnCheckedChangeListener(null);
                cb.setChecked(isChecked);
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        multiChoiceListener.onClick(mDialog, position,
                                isChecked);
                    }

                });
            } else if (singleClickListener != null) {
                // The listener is set on every bind so that a recycled cell reports its current
                // position, not the one it was created for.
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        singleClickListener.onClick(mDialog, position);
                    }
                });
            }
            ImageView iv = (ImageView) v
                    .findViewById(R.id.imageview_marker_picker_item_marker);
            iv.setImageResource(PostMapMarker
                    .getResId(PostMapMarker.SORTED_MARKER_ID[position]));
            TextView tv = (TextView) v
                    .findViewById(R.id.textview_marker_picker_item_description);
            tv.setText(PostMapMarker.SORTED_DESCRIPTION[position]);
            return v;
        }
    }
}
