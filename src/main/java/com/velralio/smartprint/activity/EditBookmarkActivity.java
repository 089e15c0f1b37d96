/*
 * A form for adding or editing a bookmark's title and URL. Intent extras fill in the fields and
 * supply the row id and favicon; a row id of -1, the value kept when there are no extras, means
 * add mode, and any other id means edit mode. OK saves through BookmarkManager and returns
 * RESULT_OK, while Cancel returns RESULT_CANCELED without saving. When the screen is destroyed the
 * soft keyboard is hidden for both fields.
 */
package com.velralio.smartprint.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.velralio.smartprint.R;
import com.velralio.smartprint.bookmark.BookmarkInfo;
import com.velralio.smartprint.bookmark.BookmarkManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditBookmarkActivity extends UpdateDbActivity {

	private static final Logger logger =  LoggerFactory.getLogger(EditBookmarkActivity.class);
	private EditText  mTitleEditText;
    private EditText  mUrlEditText;
    private Button    mOkButton;
    private Button    mCancelButton;
    
    /**
     * -1 marks a new bookmark; setAsBookmark and onCreate both test this value to choose between
     * add and edit.
     */
    private long mRowId = -1;
    private BookmarkInfo mBookmark;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);
        
        Window window = getWindow();
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        window.requestFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.edit_bookmark_layout);
        
        mTitleEditText = (EditText) findViewById(R.id.TitleValue);
        mUrlEditText   = (EditText) findViewById(R.id.UrlValue);
        mOkButton      = (Button) findViewById(R.id.BtnOk);
        mCancelButton  = (Button) findViewById(R.id.BtnCancel);
        
        // 确认 按钮的监听
        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	logger.trace("$View.OnClickListener.onClick(View) - start");

            	setAsBookmark();
                setResult(RESULT_OK);
                finish();
            	logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });
        
        // 取消 按钮的监听
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	logger.trace("$View.OnClickListener.onClick(View) - start");

            	setResult(RESULT_CANCELED);
                finish();
            	logger.trace("$View.OnClickListener.onClick(View) - end");
            }
        });
        
        mBookmark = new BookmarkInfo();
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	String title = extras.getString("EXTRA_ID_BOOKMARK_TITLE");
            if ((title != null) && (title.length() > 0)) {
                mTitleEditText.setText(title);
            }
            
            String url = extras.getString("EXTRA_ID_BOOKMARK_URL");
            if ((url != null) && (url.length() > 0)) {
                mUrlEditText.setText(url);
            } else {
            	mUrlEditText.setHint("http://");
            }
            
            // getLong returns 0 when the extras lack this key, so extras without an id open the
            // screen in edit mode.
            mRowId = extras.getLong("EXTRA_ID_BOOKMARK_ID");
            
            // The favicon is not shown or edited here and is passed through unchanged to the saved
            // bookmark.
            mBookmark.setFavicon(extras.getByteArray("EXTRA_ID_BOOKMARK_FAVICON"));
        }  
        
        // The id is set even in add mode, where it stays -1.
        mBookmark.set_id(mRowId);
        
        if (-1L == mRowId) {
        	// 添加收藏
        	setTitle(R.string.WEB_PRINT_ADD_BOOKMARK);
        	window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.add_blue);
        } else {
        	// 编辑收藏
        	setTitle(R.string.WEB_PRINT_EDIT_BOOKMARK);
        	window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.edit_blue);
        }
        
    	logger.trace("onCreate(Bundle) - end");
    }       


    
    /**
     * 确定添加收藏或编辑收藏
     */
    private void setAsBookmark() {
    	logger.trace("setAsBookmark() - start");

        mBookmark.setTitle(mTitleEditText.getText().toString());
        mBookmark.setUrl(mUrlEditText.getText().toString());
        
        // The same -1 test as in onCreate picks add or edit, so the title and icon always match
        // the action taken.
        if (-1L == mRowId){
        	BookmarkManager.getInstance().addBookmark(mBookmark);
        }else{
        	BookmarkManager.getInstance().editBookmark(mBookmark);
        }
        
    	logger.trace("setAsBookmark() - end");
    }

    public void closeSoftInput(View view) {
    	logger.trace("closeSoftInput(View) - start");

    	InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only while the input method is active.
		if (imm.isActive()) {
		    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
		}
		logger.trace("closeSoftInput(View) - end");
    }

	@Override
	protected void onDestroy() {
    	logger.trace("onDestroy() - start");

		super.onDestroy();
		
		//在退出此界面时 强制将软键盘退出
		closeSoftInput(mTitleEditText);
		closeSoftInput(mUrlEditText);
    	logger.trace("onDestroy() - end");
	}
    
    
}
