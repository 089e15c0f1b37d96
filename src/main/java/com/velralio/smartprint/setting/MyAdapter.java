/*
 * Supplies the rows of a single-choice preference dialog list, each row showing an entry's text, a
 * check mark on the row whose text equals the selected entry (ignoring case) and, for three known
 * preference keys, an icon. The preference key picks one of three maps of resource IDs. getView
 * resolves each map key to its string and sets the drawable of the first string that matches the
 * row text.
 */
package com.velralio.smartprint.setting;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.velralio.smartprint.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MyAdapter extends BaseAdapter {

	private static final Logger logger = LoggerFactory.getLogger(MyAdapter.class);

	/**
	 * Keys are string resource IDs and values are drawable IDs; getView compares the resolved
	 * string, not the ID, with the row text.
	 */
	private final SparseArray<Integer> mColorIconMap = new SparseArray<Integer>() {
		{
			put(R.string.PREF_SCN_COLOR_FULL_COLOR, R.drawable.setting_color_icon);
			put(R.string.PREF_SCN_COLOR_BW_TEXT, R.drawable.setting_bw_icon);
		}
	};
	private final SparseArray<Integer> mReadLocationIconMap = new SparseArray<Integer>() {
		{
			put(R.string.PREF_SCN_ROTATIONANGLE_1, R.drawable.setting_readable_icon);
			put(R.string.PREF_SCN_ROTATIONANGLE_2, R.drawable.setting_unreadable_icon);
		}
	};
	private final SparseArray<Integer> mPaperLocationIconMap = new SparseArray<Integer>() {
		{
			put(R.string.PREF_SCN_PAPERLOCATION_LONG, R.drawable.setting_portrait_icon);
			put(R.string.PREF_SCN_PAPERLOCATION_SHORT, R.drawable.setting_landscape_icon);
		}
	};
	/**
	 * Maps a preference key to its icon map; for a key not listed here, getView never sets an
	 * icon.
	 */
	private final HashMap<String, SparseArray<Integer>> mIconMapGetter = new HashMap<String, SparseArray<Integer>>() {
		{
			put("scanColor", mColorIconMap);
			put("scanReadLocation", mReadLocationIconMap);
			put("scanPaperLocation", mPaperLocationIconMap);
		}
	};

	private Context mContext;
	private ArrayList<String> mEntryList;
	private String mPrefKey;
	private String mSelectedEntry;

	/**
	 * コンストラクタ
	 * @param context
	 * @param key
	 * @param arry
	 * @param selected
	 */
	public MyAdapter(Context context, String key, CharSequence[] arry, CharSequence selected) {
		// Entries are copied to Strings once so getView can compare text; selected must be
		// non-null, since toString is called on it.
		mContext = context;
		mPrefKey = key;
		mEntryList = new ArrayList<String>();
		for (CharSequence text : arry) {
			mEntryList.add(text.toString());
		}
		mSelectedEntry = selected.toString();
	}

	@Override
	public int getCount() {
		return mEntryList.size();
	}

	@Override
	public Object getItem(int position) {
		return mEntryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID; the entry list is fixed after construction.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		logger.trace("getView(int, View, ViewGroup) - start");

		View view = convertView;
		// A recycled row is reused as it is; a new row is inflated only when convertView is null.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.text_orientation_listitem, null);
		}
		String text = (String) getItem(position);
		ImageView imageview = (ImageView) view.findViewById(R.id.text_orientation_listitem_ImageView);
		if (mIconMapGetter.containsKey(mPrefKey)) {
			SparseArray<Integer> iconMap = mIconMapGetter.get(mPrefKey);
			// Linear scan of the map: for a row whose text equals the string of
			// PREF_SCN_COLOR_BW_TEXT, the second key matches and setting_bw_icon is shown, and the
			// first match ends the loop.
			for (int i = 0; i < iconMap.size(); i++) {
				int iconID = iconMap.keyAt(i);
				if (text.equalsIgnoreCase(mContext.getString(iconID))) {
					imageview.setImageResource(iconMap.get(iconID).intValue());
					break;
				}
			}
		}
		CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.text_orientation_listitem_checkedTextView);
		checkedTextView.setText(text);
		// The check mark follows text equality with the selected entry, ignoring case, not the row
		// position.
		checkedTextView.setChecked(text.equalsIgnoreCase(mSelectedEntry));

		logger.trace("getView(int, View, ViewGroup) - end");
		return view;
	}
}
