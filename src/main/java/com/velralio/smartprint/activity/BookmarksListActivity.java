/*
 * Lists the bookmarks held by BookmarkManager and lets the user pick one or manage it. onCreate
 * sets up the list and the adapter, then fillData loads the manager's list into bookmarkList and
 * tells the adapter to redraw. The adapter reads bookmarkList directly by position. A tap returns
 * the tapped URL to the caller and closes the screen. A long press opens a menu to delete the
 * bookmark, with a confirmation, or to edit it in EditBookmarkActivity; a confirmed delete or an
 * OK edit result runs fillData again.
 */
package com.velralio.smartprint.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.R;
import com.velralio.smartprint.bookmark.BookmarkInfo;
import com.velralio.smartprint.bookmark.BookmarkManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activity for displaying a list of bookmarks that have been added.
 */

public class BookmarksListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener  {
	
	private static final Logger logger = LoggerFactory.getLogger(BookmarksListActivity.class);

	/**
	 * Request code passed to startActivityForResult for the edit screen; onActivityResult matches
	 * on it to decide whether to reload.
	 */
	private static final int EDIT_BOOKMARK_RESULT = 0;	
	private BookmarksAdapter mAdapter;
	private TextView mTitle;
	private ListView mList;
	private int mFaviconSize;
	/**
	 * Replaced by fillData on each reload; the adapter, the tap handler and both dialogs index
	 * into it by list position, so rows and dialogs must read the same list the adapter last
	 * counted.
	 */
	private ArrayList<BookmarkInfo> bookmarkList;
	/**
	 * Menu labels for the long-press dialog; index 0 triggers delete and index 1 triggers edit, so
	 * the order in the string array decides which action each label runs.
	 */
	private String[] options;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		logger.trace("onCreate(Bundle) - start");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarks_list_layout);

		// Installs the custom title layout, which holds the title_view looked up next.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_text_view_webpage);

		mTitle = (TextView) findViewById(R.id.title_view);

		mTitle.setText(R.string.WEB_PRINT_BOOKMARK);

		View emptyView = findViewById(R.id.bookmarksListEmpty);

		mList = (ListView) findViewById(R.id.bookmarksList);
		// The empty view is shown in place of the list whenever the adapter's getCount returns 0.
		mList.setEmptyView(emptyView);
		mList.setOnItemClickListener(this);
		mList.setOnItemLongClickListener(this);
		
		options = getResources().getStringArray(R.array.bookmark_options);
		
		mFaviconSize = getFaviconSizeForBookmarks();
		
		// Starts with an empty list so the adapter has data before fillData replaces it.
		bookmarkList = new ArrayList<BookmarkInfo>();
		
		mAdapter = new BookmarksAdapter();
		// The adapter must be set before fillData, because fillData calls notifyDataSetChanged on
		// mAdapter.
		mList.setAdapter(mAdapter);

		fillData();

		logger.trace("onCreate(Bundle) - end");
	}

	/**
	 * load bookmark list data and refresh UI.
	 */
	private void fillData() {

		logger.trace("fillData() - start");

		bookmarkList = BookmarkManager.getInstance().getBookmarkList();

		mAdapter.notifyDataSetChanged();
		
		logger.trace("fillData() - end");
	}

	/** Called to process the results from an invoked Activity as designated by
	  * its requestCode parameter.
	  * 
	  *
	  * @param requestCode 
	  *            The request code when the Activity was called.
	  * @param resultCode
	  *            The result code returned by the called Activity.
	  * @param data
	  *            The Intent that was returned by the called Activity.
	  */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		logger.trace("onActivityResult(int, int, Intent) - start");

		super.onActivityResult(requestCode, resultCode, data);
		logger.info("requestCode: " + requestCode);

		switch (requestCode) {

			case EDIT_BOOKMARK_RESULT:

				// Only an OK result reloads the list; a cancelled edit leaves the rows unchanged.
				if (resultCode == RESULT_OK) {
					fillData();
					
				}

				break;

			default:
				break;

		}

		logger.trace("onActivityResult(int, int, Intent) - end");
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

		logger.info("position: " + position);
        
        // The URL at the tapped position is put under EXTRA_ID_BOOKMARK_URL with result code
        // RESULT_CANCELED, and finish closes this screen so the caller receives that Intent.
        Intent aData = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_ID_BOOKMARK_URL", bookmarkList.get(position).getUrl());
        aData.putExtras(bundle);
		setResult(RESULT_CANCELED, aData);
		
        finish();

		logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		logger.trace("onItemLongClick(AdapterView<?>, View, int, long) - start");

		logger.info("position: " + position);
		
		showMyDialog(position);

		logger.trace("onItemLongClick(AdapterView<?>, View, int, long) - end");

		// Returning true marks the long press as handled, so the list does not also report a
		// normal item click for it.
		return true;
	}
	
	public void showMyDialog(final int position) {
		
		logger.trace("showMyDialog(int) - start");

		// The bookmark is captured when the dialog opens, so the edit branch sends that bookmark's
		// id, title and URL.
		final BookmarkInfo mBookmark = bookmarkList.get(position);
		AlertDialog.Builder     builder    = new AlertDialog.Builder(this);
		builder.setTitle(mBookmark.getTitle());
		builder.setIcon(R.drawable.icon_book);
		
		builder.setItems(options, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {

	    		logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
	    		
	            switch (which) {
	            case 0:
	            	// Only the position is passed on; the confirmation dialog looks up the
	            	// bookmark again from bookmarkList.
	            	showDeleteDialog(position);
	                break;
	                
	            case 1:
	                Intent i = new Intent (BookmarksListActivity.this, EditBookmarkActivity.class);
	                i.putExtra("EXTRA_ID_BOOKMARK_ID", mBookmark.get_id());
	                i.putExtra("EXTRA_ID_BOOKMARK_TITLE", mBookmark.getTitle());
	                i.putExtra("EXTRA_ID_BOOKMARK_URL", mBookmark.getUrl());
	                // The edit screen's result comes back through onActivityResult with
	                // EDIT_BOOKMARK_RESULT.
	                startActivityForResult(i, EDIT_BOOKMARK_RESULT);
	                
	                break;
	                
	            default:
	                break;
	            
	            }
	            
	    		logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");

	        }
	    });
		
		Dialog alertDialog      = builder.create();
		alertDialog.show();
		logger.trace("showMyDialog(int) - end");
	}

	public void showDeleteDialog(final int position) {

		logger.trace("showDeleteDialog(int) - start");

		AlertDialog.Builder     builder    = new AlertDialog.Builder(this);
		builder.setTitle(R.string.TITLEDELETE);
		builder.setIcon(android.R.drawable.ic_menu_delete);
		// The DELETE_MESSAGE resource is used as a format string, and the bookmark title fills its
		// placeholder.
		builder.setMessage(String.format(getString(R.string.DELETE_MESSAGE), bookmarkList.get(position).getTitle()));
		builder.setPositiveButton(R.string.BTN_OK, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {

				logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - start");
				// The bookmark is read at the moment OK is pressed and removed through the
				// manager; fillData then reloads the list so later positions match the rows.
				BookmarkManager.getInstance().delectBookmark(bookmarkList.get(position));
				fillData(); 

				logger.trace("$DialogInterface.OnClickListener.onClick(DialogInterface, int) - end");
			}
		});
		
		builder.setNegativeButton(R.string.BTN_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Nothing
			}
		});
		
		Dialog alertDialog      = builder.create();
		alertDialog.show();
		logger.trace("showDeleteDialog(int) - end");
	}
	
	/**
	 * Maps the screen density to a favicon edge length in pixels: high gives 24, medium gives 16,
	 * low gives 12, and any other density falls back to 16. onCreate calls it once, and getView
	 * uses the result for every row.
	 */
	public int getFaviconSizeForBookmarks()
	{
		logger.trace("getFaviconSizeForBookmarks() - start");

	    int mFaviconSizeForBookmarks;
	    
	    DisplayMetrics dm = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(dm);

	    switch(dm.densityDpi) {
	        case DisplayMetrics.DENSITY_HIGH:
	        	mFaviconSizeForBookmarks = 24;
	            break;
	        case DisplayMetrics.DENSITY_MEDIUM:
	        	mFaviconSizeForBookmarks = 16;
	            break;
	        case DisplayMetrics.DENSITY_LOW:
	        	mFaviconSizeForBookmarks = 12;
	            break;
	        default:
	        	mFaviconSizeForBookmarks = 16;
	    }
	    
		logger.trace("getFaviconSizeForBookmarks() - end");

        return mFaviconSizeForBookmarks;
	}

	/**
	 * Holds a row's child views and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	private class ViewHolder {

		TextView bookmarkTitle;
		TextView bookmarkUrl;
		ImageView bookmarkIcon;

	}

	public class BookmarksAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			logger.trace("getCount() - start");

			int returnint = 0;

			// A null list counts as 0 rows, which makes the list show its empty view.
			if (bookmarkList != null) {

				returnint = bookmarkList.size();
				logger.trace("getCount() - end");
			} else {

				logger.trace("getCount() - end");
			}

			return returnint;
		}

		@Override
		public Object getItem(int position) {

			logger.trace("getItem(int) - start");

			logger.trace("getItem(int) - end");

			// Rows are built from bookmarkList inside getView rather than through getItem or
			// getItemId.
			return null;
		}

		@Override
		public long getItemId(int position) {

			logger.trace("getItemId(int) - start");

			logger.trace("getItemId(int) - end");

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			logger.trace("getView(int, View, ViewGroup) - start");

			ViewHolder holder;

			// A null convertView means there is no recycled row, so a new row is inflated and its
			// holder is attached.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.bookmark_row, null);

				holder.bookmarkTitle = (TextView) convertView
						.findViewById(R.id.bookmarkTitle);
				holder.bookmarkUrl = (TextView) convertView
						.findViewById(R.id.bookmarkUrl);
				holder.bookmarkIcon = (ImageView) convertView
						.findViewById(R.id.bookmarkIcon);

				convertView.setTag(holder);

			} else
				holder = (ViewHolder) convertView.getTag();

			// Chooses the row background by position. With 3 rows, row 0 gets the first-item
			// shape, row 2 the last-item shape and row 1 the selector. With a single row, position
			// 0 is checked first, so that row gets the first-item shape.
			if (position == 0) 
				convertView.setBackgroundResource(R.drawable.btn_list_item_first_shape);
			else if(position == bookmarkList.size()-1)
				convertView.setBackgroundResource(R.drawable.btn_list_item_last_shape);
			else if(position != -1) {
				convertView.setBackgroundResource(R.drawable.list_item_selector);
			}

			holder.bookmarkTitle.setText(bookmarkList.get(
					position).getTitle());
			holder.bookmarkUrl.setText(bookmarkList.get(position).getUrl());

			byte[] iconData = bookmarkList.get(position)
					.getFavicon();

			// Stored favicon bytes are decoded and drawn into a new square bitmap of mFaviconSize,
			// for example 24 by 24 on a high-density screen. Rows without favicon bytes show the
			// unknown-icon drawable instead.
			if (iconData != null) {

				BitmapDrawable icon = new BitmapDrawable(BitmapFactory
						.decodeByteArray(iconData, 0, iconData.length));

				Bitmap bm = Bitmap.createBitmap(mFaviconSize, mFaviconSize,
						Bitmap.Config.ARGB_4444);

				Canvas mCanvas = new Canvas(bm);

				// Setting the bounds to the target size scales the decoded icon to fill the whole
				// bitmap when it is drawn on the canvas.
				icon.setBounds(0, 0, mFaviconSize, mFaviconSize);
				icon.draw(mCanvas);

				holder.bookmarkIcon.setImageBitmap(bm);

			}
			else 
				holder.bookmarkIcon.setImageResource(R.drawable.fav_icn_unknown);

			logger.trace("getView(int, View, ViewGroup) - end");

			return convertView;
		}
	}
	
	
}
