/*
 * Shows a book's contents, highlights and bookmarks as three tabs over one list. init fills, for
 * each tab, a list of labels and a parallel list of target indexes, builds the layout in code and
 * opens the first tab; showTab swaps the list's adapter, and a tapped row sends the reader to the
 * index at the same position in the current tab's list, then closes the dialog. init must run
 * before the dialog is shown, since showTab and the row clicks use what it sets up.
 */
package za.co.lannelor.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.siegmann.epublib.domain.Resource;

import org.apache.commons.lang.StringUtils;

import za.co.lannelor.activities.ContentViewActivity;
import za.co.lannelor.domain.LannelorBookmark;
import za.co.lannelor.domain.LannelorHighlight;
import za.co.lannelor.domain.TocEntry;
import za.co.lannelor.wmagazine.R;

/**
 * The dialog with the tabs Contents, Highlights and Bookmarks of a book.
 * Choosing an entry turns the reader to its chapter.
 */
public class ContentsTabbedDialog extends Dialog {

	private ContentViewActivity activity;

	private ListView listView;

	private Button[] tabs;

	/**
	 * One label list per tab, in tab order: 0 contents, 1 highlights, 2 bookmarks.
	 */
	private List<List<String>> labels = new ArrayList<List<String>>();

	/**
	 * Parallel to labels: the spine index each row leads to, or -1 when a highlight's chapter was
	 * not found.
	 */
	private List<List<Integer>> indexes = new ArrayList<List<Integer>>();

	/**
	 * The tab whose lists back the ListView, needed to turn a clicked row position into an index.
	 */
	private int currentTab;

	public ContentsTabbedDialog(Context context) {
		super(context);
		// Has to come before setContentView, which init calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void init(ContentViewActivity activity, Object unused1, Object unused2,
			List<TocEntry> tocList, Object unused3, List<LannelorHighlight> highlights,
			List<LannelorBookmark> bookmarks, Object unused4) {

		this.activity = activity;

		// Three tabs, matching the three names below; each list starts empty, so a null input
		// gives an empty tab rather than a missing one.
		for (int i = 0; i < 3; i++) {
			labels.add(new ArrayList<String>());
			indexes.add(new ArrayList<Integer>());
		}

		if (tocList != null) {
			for (TocEntry entry : tocList) {
				labels.get(0).add(entry.getTitle());
				indexes.get(0).add(entry.getIndex());
			}
		}

		if (highlights != null) {
			for (LannelorHighlight highlight : highlights) {
				labels.get(1).add(highlight.getText());
				indexes.get(1).add(getChapter(highlight));
			}
		}

		if (bookmarks != null) {
			for (LannelorBookmark bookmark : bookmarks) {
				// Pages are kept from 0 but labelled from 1: a bookmark on page 4 reads as page 5
				// and leads to index 4.
				labels.get(2).add(activity.getString(R.string.page, bookmark.getPage() + 1));
				indexes.get(2).add(bookmark.getPage());
			}
		}

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout tabBar = new LinearLayout(getContext());
		tabBar.setOrientation(LinearLayout.HORIZONTAL);

		int[] names = { R.string.contents, R.string.highlights, R.string.bookmarks };
		tabs = new Button[names.length];

		for (int i = 0; i < names.length; i++) {
			final int tab = i;
			tabs[i] = new Button(getContext());
			tabs[i].setText(names[i]);
			tabs[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showTab(tab);
				}
			});
			// Zero width with weight 1 gives the three buttons equal shares of the bar's width.
			tabBar.addView(tabs[i], new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		listView = new ListView(getContext());
		listView.setId(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int index = indexes.get(currentTab).get(position);
				// A row with -1, a highlight outside the spine, only closes the dialog.
				if (index >= 0) {
					ContentsTabbedDialog.this.activity.readTo(index, true);
				}
				dismiss();
			}
		});

		layout.addView(tabBar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layout.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		setContentView(layout);

		showTab(0);
	}

	private void showTab(int tab) {
		currentTab = tab;
		for (int i = 0; i < tabs.length; i++) {
			// The open tab's button is disabled, which both marks it as current and stops it being
			// tapped again.
			tabs[i].setEnabled(i != tab);
		}
		// A fresh adapter over the tab's label list on each switch.
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, labels.get(tab)));
	}

	/**
	 * The spine index of the file the highlight is in, matched by file name
	 * as the reader matches it when drawing highlights; -1 when not found.
	 */
	private int getChapter(LannelorHighlight highlight) {
		// A highlight with no location, or a reader with no book loaded, cannot be placed.
		if (highlight.getLocation() == null || activity.getBook() == null) {
			return -1;
		}
		// Only file names are compared, so OEBPS/Text/ch3.xhtml matches a spine href of
		// Text/ch3.xhtml; with two spine files of the same name the earlier one is returned.
		String file = fileName(highlight.getLocation().getFile());

		for (int i = 0; i < activity.getBook().getSpine().size(); i++) {
			Resource resource = activity.getBook().getSpine().getResource(i);
			if (StringUtils.equals(fileName(resource.getHref()), file)) {
				return i;
			}
		}
		return -1;
	}

	private static String fileName(String path) {
		// A path without a slash, null included, comes back unchanged.
		if (StringUtils.contains(path, "/")) {
			return StringUtils.substringAfterLast(path, "/");
		}
		return path;
	}
}
