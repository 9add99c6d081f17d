/*
 * Supplies grid cells for the library activity's PDFs. It inflates the tablet or phone layout only
 * when convertView is null and binds each item to its GridCellView. The delete icon is shown only
 * while the activity is in delete mode.
 */
package za.co.lannelor.activities;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import za.co.lannelor.LannelorPDF;
import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.GridCellView;
import za.co.lannelor.wmagazine.R;

class FileAdapter extends ArrayAdapter<LannelorPDF> {

	private ArrayList<LannelorPDF> mItems;
	private LayoutInflater mInflater;
	private LannelorLibraryActivity context;
	DecimalFormat df = new DecimalFormat("0.00");
	
	public FileAdapter(LannelorLibraryActivity context, 
			int textViewResourceId, LayoutInflater inflater, ArrayList<LannelorPDF> items) {
		super(context, textViewResourceId, items);
		mItems = items;
		mInflater = inflater;
		this.context = context;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		View v;

		if (convertView == null) { 
			LayoutInflater li = mInflater;
			if (DeviceType.isTabletDevice(context)) {				
				v = li.inflate(R.layout.book_image_title_display_large, null);	        	
			} else {
				v = li.inflate(R.layout.book_image_title_display, null);				
			}
		}
		else {
			v = convertView;
		}


		LannelorPDF f = mItems.get(position);
		GridCellView gridCell = (GridCellView) v.findViewById(R.id.grid_cell_view);
		gridCell.setLannelorPDF(f);
		
		// Reset on every call, because a recycled view may still show the icon from the row it
		// last displayed.
		v.findViewById(R.id.icon_delete).setVisibility(View.INVISIBLE);
		
		// A PDF with no local file gets no delete icon, even in delete mode.
		if (context.isDelete() && f.getPdfFile() != null) {
			v.findViewById(R.id.icon_delete).setVisibility(View.VISIBLE);			
		}

		return v;
	}

}
