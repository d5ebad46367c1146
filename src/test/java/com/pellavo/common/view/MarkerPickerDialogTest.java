/*
 * Robolectric tests of MarkerPickerDialog's two modes. Each one shows the dialog on a fresh
 * Activity and reads the rows of its GridView. Each first waits until more than two rows are laid
 * out, because the assertions touch rows 0 to 2.
 */
package com.pellavo.common.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;

import com.pellavo.android.R;
import com.pellavo.android.Robo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkerPickerDialogTest {

	/** Filter mode: a checkbox per marker, checked unless its id is in the unchecked set; a change is reported. */
	@Test
	public void filterModeReflectsAndReportsChecks() throws Exception {
		final List<String> calls = new ArrayList<String>();
		// The set {4} together with a multi-choice listener builds the filter mode. Each report is
		// recorded as position=newState, so the list keeps both the values and their order.
		MarkerPickerDialog d = new MarkerPickerDialog(Robolectric.setupActivity(Activity.class),
				Collections.singleton(4), new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						calls.add(which + "=" + isChecked);
					}
				});
		d.show();
		final GridView grid = (GridView) d.findViewById(R.id.gridview_marker_picker);
		Robo.until(() -> grid.getChildCount() > 2);
		// getCount counts every marker in the adapter, while getChildCount counts only the rows
		// that are laid out.
		assertEquals(17, grid.getCount());
		for (int i = 0; i < grid.getChildCount(); i++) {
			CheckBox cb = (CheckBox) grid.getChildAt(i).findViewById(R.id.checkbox_marker_picker_item_checked);
			assertEquals(View.VISIBLE, cb.getVisibility());
			assertEquals(grid.getItemIdAtPosition(i) != 4, cb.isChecked()); // sorted ids start 3, 4
		}
		// Row 1 holds id 4, which starts unchecked, so its click reports 1=true. Row 0 starts
		// checked, so its click reports 0=false.
		grid.getChildAt(1).findViewById(R.id.checkbox_marker_picker_item_checked).performClick();
		grid.getChildAt(0).findViewById(R.id.checkbox_marker_picker_item_checked).performClick();
		assertEquals("[1=true, 0=false]", calls.toString());
		grid.getAdapter().getView(2, grid.getChildAt(0), grid); // the row is recycled for another marker
		// Position 2 holds neither id 3 nor id 4, so rebinding row 0 to it shows a checked box
		// where the click left it unchecked. The call list must stay the same, because a rebind is
		// not a click.
		assertEquals("[1=true, 0=false]", calls.toString());
	}

	/** Pick mode: no checkboxes; tapping a row reports its position. */
	@Test
	public void pickModeReportsTappedPosition() throws Exception {
		final List<Integer> picked = new ArrayList<Integer>();
		MarkerPickerDialog d = new MarkerPickerDialog(Robolectric.setupActivity(Activity.class),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						picked.add(which);
					}
				});
		d.show();
		final GridView grid = (GridView) d.findViewById(R.id.gridview_marker_picker);
		Robo.until(() -> grid.getChildCount() > 2);
		assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.checkbox_marker_picker_item_checked).getVisibility());
		// The row itself is clicked, not its hidden checkbox, and its position 2 comes back as
		// which.
		grid.getChildAt(2).performClick();
		assertEquals(Collections.singletonList(2), picked);
	}
}
