package za.co.lannelor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import za.co.lannelor.LannelorPDF;
import za.co.lannelor.wmagazine.R;

/**
 * A grid cell showing a product's title and, for a paused download, how much of it is on disk.
 */
public class GridCellView extends TextView {

	public GridCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLannelorPDF(LannelorPDF f) {
		setText(f.getTitle());
	}

	public void setLannelorPDF(LannelorPDF f, int percent) {
		setText(f.getTitle() + "\n" + getContext().getString(R.string.paused_percent, percent));
	}

}
