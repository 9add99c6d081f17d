// Stand-in for PageTurner's search result adapter (not served by any registry): lists hits; a click reads to one.
package net.nightwhistler.pageturner.view;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brandontate.androidwebviewselection.BTWebView;

import java.util.List;

import net.nightwhistler.pageturner.tasks.FixedLayoutSearchTextTask.SearchResult;

import za.co.lannelor.activities.ContentViewActivity;

public class FixedLayoutSearchResultAdapter extends ArrayAdapter<SearchResult>
		implements DialogInterface.OnClickListener {

	private ContentViewActivity activity;

	/** The web views and fileDir are those of the reader; the reader itself shows the chosen hit. */
	public FixedLayoutSearchResultAdapter(ContentViewActivity activity, BTWebView webView,
			BTWebView webViewSecondPage, List<SearchResult> results, String fileDir) {
		super(activity, android.R.layout.simple_list_item_1, results);
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setText(getItem(position).getDisplay());
		return view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SearchResult result = getItem(which);
		activity.setSearchResult(result);
		activity.readTo(result.getIndex(), true);
	}
}
