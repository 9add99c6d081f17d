/*
 * Supplies grid cells for the main activity's list of PDFs. getView inflates the tablet or phone
 * layout only when no recycled view is passed in, then binds the item at that position to its
 * GridCellView. For a paused download it also passes a progress percentage, computed from the
 * activity's content length for that PDF and the asset's declared file size. The delete icon is
 * hidden on every cell.
 */
package za.co.lannelor;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;

import za.co.lannelor.util.DeviceType;
import za.co.lannelor.view.GridCellView;
import za.co.lannelor.wmagazine.R;

class FileAdapter extends ArrayAdapter<LannelorPDF> {

	private ArrayList<LannelorPDF> mItems;
	private LayoutInflater mInflater;
	private LannelorMainActivity context;
	DecimalFormat df = new DecimalFormat("0.00");
	
	public FileAdapter(LannelorMainActivity context, 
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

		// Android passes back an earlier view when one can be recycled, so a new layout is
		// inflated only when there is none.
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
		
		boolean isPausedDownload = LannelorApplication.getInstance().isPausedDownload(f);
		if(isPausedDownload) {
			int percent = 0;
			long fileSize = 0l;
			boolean hasFileSize = true;
			try {
				// A missing, non-numeric or zero size leaves the percentage at 0.
				fileSize = Long.parseLong(f.getAsset_file_size());
			}catch(Exception e) {
				hasFileSize = false;
			}
			if(hasFileSize && fileSize > 0) { 
				long contentLength = context.getDownloadContentLength(f);
				// The float division keeps the fraction. A content length of 2,500,000 against a
				// size of 10,000,000 gives 0.25, times 100, so 25.
				percent = (int)((contentLength/(float)fileSize ) * 100);
			}
			gridCell.setLannelorPDF(f, percent);
		} else {
			gridCell.setLannelorPDF(f);
		}
				
		v.findViewById(R.id.icon_delete).setVisibility(View.INVISIBLE);

		return v;
	}

}
