/*
 * Lets the user walk folders from /mnt downward and pick a PDF to print. listFile builds the
 * entries shown (folders first, then .pdf files, each group sorted), and MyListAdapter draws them
 * from fileList. Clicker either opens a folder, pushing the tapped position on the stack, or runs
 * a PDFAuthTask on a file and opens DocumentPrintActivity when it succeeds. The back key climbs to
 * the parent folder and pops the stack to restore the scroll position, and it finishes the
 * activity at /mnt. fileList, presentFile and the stack are shared state that the click handler,
 * adapter and back key must keep in step.
 */
package com.velralio.smartprint.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.smartprint.MyApplication;
import com.velralio.smartprint.R;
import com.velralio.smartprint.pdf.PDFAuthTask;
import com.velralio.smartprint.util.LoadBitmapManager;
import com.velralio.smartprint.util.PdfFileUtil;
import com.velralio.smartprint.util.Stack;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentBrowseActivity extends BaseActivity {
    
	private static final Logger logger =  LoggerFactory.getLogger(DocumentBrowseActivity.class);
    /*
     * 標題
     */
    private TextView title = null;
    
    /*
     * 標示目前的路徑
     */
    private TextView docBrowsePath = null;
    
    
    /**
     * The adapter reads fileList on every call, so replacing fileList and then calling
     * notifyDataSetChanged is enough to redraw the list.
     */
    private BaseAdapter mAdapter;
    
    
    private ListView   mListView =  null;
    /*
     * 在選擇路徑時將文件或文件夾存入到list中
     */
    private List<File> fileList = null;
    
    private SimpleDateFormat formatter;
    
    /**
     * Holds the list position of each folder entered, one push per folder opened, so back can
     * scroll the parent list to the row that was tapped.
     */
    private Stack stack;
    
    /**
     * The folder currently shown, or the file last tapped; onKeyDown uses it to decide where back
     * leads.
     */
    private File presentFile;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	logger.trace("onCreate(Bundle) - start");

        super.onCreate(savedInstanceState);             

        setContentView(R.layout.document_browse_layout);          

        /*
         * 改成本程序定義的標題欄 
         */
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_text_view_webpage);
        
        
        title = (TextView)findViewById(R.id.title_view);
        
        title.setText(R.string.DOCUMENT_SELECT_TITLE);
        
        docBrowsePath = (TextView)findViewById(R.id.docBrowsePath);
        

        mListView      = (ListView)findViewById(R.id.document_browse_list_view); 
                
        // Used by getView to show each entry's modification time, e.g. 2024-01-05 09:30:00 style
        // text.
        formatter      =   new   SimpleDateFormat   ("yyyy-MM-dd HH:mm:ss");  
        
        stack = new Stack(20); //初始容量20
        
        list_files();
        
    	logger.trace("onCreate(Bundle) - end");
    }
    
    
    /*
     * 掃瞄出來的文件的路徑
     */
    private void list_files()
    {
    	logger.trace("list_files() - start");

        // Browsing always starts here, and onKeyDown compares against the same path to decide when
        // back leaves the screen.
        File path = new File("/mnt");
        
        String rootPath = path.getPath();
        docBrowsePath.setText(rootPath);
        presentFile = path;
        
        fileList = listFile(path);

        mAdapter = new MyListAdapter(); 
            
        mListView.setAdapter(mAdapter); 
            
        mListView.setOnItemClickListener(new Clicker());
        
    	logger.trace("list_files() - end");
    }
    


	private class Clicker implements AdapterView.OnItemClickListener
    {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
	    	logger.trace("onItemClick(AdapterView<?>, View, int, long) - start");

			// The position matches fileList because getCount reports fileList's size.
			final File file = fileList.get(position);
			// Set before the branch, so after tapping a file presentFile is that file and back
			// returns to its folder.
			presentFile = file;
			if(file.isDirectory()){
				fileList = listFile(file);
				docBrowsePath.setText(file.getPath());
				// Pushed only for folders; tapping a file pushes nothing, which is why the file
				// case in onKeyDown does not pop.
				stack.push(position);
				mAdapter.notifyDataSetChanged();
				// Starts the newly opened folder at its first row.
				mListView.setSelection(0);
			}else{ // 选中一个文件
		       	 // The print screen opens only from the success listener below, so a file that
		       	 // fails this task never reaches it.
		       	 PDFAuthTask task = new PDFAuthTask(file.getPath(),view.getContext());
				
				 task.setSucceedListener(new PDFAuthTask.PDFAuthListener(){

					@Override
					public void onFinished() {
						startDocumentPrintActivity(file);
					}
		        	 
		         });
				 task.start();
			}
	    	logger.trace("onItemClick(AdapterView<?>, View, int, long) - end");

		}
    	
    	
    }

	
	private void startDocumentPrintActivity(File file){
    	logger.trace("startDocumentPrintActivity(File) - start");

		Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.setClass(this, DocumentPrintActivity.class);
        // DocumentPrintActivity receives the chosen file's path under the "documentPath" key.
        bundle.putString("documentPath", file.getPath());
        intent.putExtras(bundle);
        startActivity(intent);
    	logger.trace("startDocumentPrintActivity(File) - end");
	}
	
    class MyListAdapter extends BaseAdapter 
    { 
		@Override
        public int getCount() 
        { 
        	logger.trace("getCount() - start");

        	int returnint = 0; /*int:Count of items.*/
            // Returns 0 while fileList is null, so the list shows empty instead of failing.
            if (fileList != null){
            	returnint = fileList.size();
            	logger.trace("getCount() - end");
                return returnint; 
            } else {
            	logger.trace("getCount() - end");
                return 0;
            }
        } 
        @Override
        public Object getItem(int arg0) 
        { 
        	logger.trace("getItem(int) - start");

        	
        	 Object returnObject = null;
            logger.trace("getItem(int) - end");
            return returnObject;
        } 
        @Override
        public long getItemId(int id) 
        { 
        	logger.trace("getItemId(int) - start");

        	long ret = 0;
            logger.trace("getItemId(int) - end");
            return ret;
        } 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        { 
        	logger.trace("getView(int, View, ViewGroup) - start");

        	ViewHolder holder;
            // A fresh row is inflated only when no recycled view is given; otherwise its
            // ViewHolder is taken back from the tag.
            if (convertView == null) 
            { 
            	holder = new ViewHolder();
            	convertView = getLayoutInflater().inflate(R.layout.document_list_item,null); 
            	holder.title = (TextView) convertView.findViewById(R.id.document_item_title);
            	holder.detail = (TextView) convertView.findViewById(R.id.document_item_detail);
            	holder.icon = (ImageView) convertView.findViewById(R.id.doc_list_icon);
            	convertView.setTag(holder);
            } else { 
            	holder = (ViewHolder) convertView.getTag();
            } 

            
			convertView.setBackgroundResource(R.drawable.list_item_selector);
			final File file = fileList.get(position);
			if(file.isDirectory()){
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.dir_icon);
				holder.title.setText(file.getName());
				String time = formatter.format(new Date(file.lastModified()));
				holder.detail.setText(time);
			}else{

				// The row position is stored on the icon and also passed to LoadBitmapManager with
				// it.
				holder.icon.setTag(position);
				// The icon stays hidden until the PDF icon or a loaded thumbnail is set.
				holder.icon.setVisibility(View.INVISIBLE);

				PdfFileUtil pdfFileUtil = PdfFileUtil.getInstance();
				Context ct = MyApplication.getInstance().getApplicationContext();
				// Files that need a password get the fixed PDF icon; all other PDFs have a
				// thumbnail loaded through LoadBitmapManager.
				if (pdfFileUtil.isNeedPassword(file.getPath(), ct)) {
					// 加密文件
					holder.icon.setVisibility(View.VISIBLE);
					holder.icon.setImageResource(R.drawable.pdf_icon);
				} else {
					LoadBitmapManager.doDownloadBitmap(holder.icon, file.getPath(), position, DocumentBrowseActivity.this);
				}
				
				
				holder.title.setText(file.getName());
				String time = formatter.format(new Date(file.lastModified()));
				// Size is in whole kilobytes by integer division, e.g. 2,500 bytes shows as 2KB
				// and any file under 1,024 bytes as 0KB.
				holder.detail.setText(time +"      "+ (file.length()/1024)+"KB");
			}
            
			logger.trace("getView(int, View, ViewGroup) - end");
            return convertView; 
        } 

    } 
    
    private class ViewHolder{
    	ImageView icon;
    	
    	TextView title;
    	
    	TextView detail;
    }
	 

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	logger.trace("onKeyDown(int, KeyEvent) - start");

    	if(keyCode == KeyEvent.KEYCODE_BACK)
        {

    		// From a folder other than /mnt, back shows the parent folder and scrolls to the
    		// position popped from the stack.
    		if(presentFile.isDirectory())
    		{
    			
    			/*
    			 * 如果再想到上一级就直接退出了
    			 */
    			if(presentFile.equals(new File("/mnt")))
	    		{
	    			finish();
	    			
	    		}else{
	    			presentFile = presentFile.getParentFile();
	    			docBrowsePath.setText(presentFile.getPath());
	    			fileList = listFile(presentFile);
	    			mAdapter.notifyDataSetChanged();
	    			mListView.setSelection(stack.pop());
	    		}
    		}
    		
    		// After a file was tapped, back shows the file's folder; presentFile is a folder again
    		// after the branch above, so only one of the two branches runs per key press.
    		if(presentFile.isFile() && presentFile.getParentFile().isDirectory()){
    			presentFile = presentFile.getParentFile();
    			docBrowsePath.setText(presentFile.getPath());
    			fileList = listFile(presentFile);
    			mAdapter.notifyDataSetChanged();
    		}
        }
    	logger.trace("onKeyDown(int, KeyEvent) - end");
    	
    	// Returns false for every key, including back, so none is reported as consumed.
    	return false;
    }
    
    


    
	/*
	 * 因为File给的list里面的顺序不固定，而我们一般希望文件夹永远在文件面前，而且名称有序
	 */
	public List<File> listFile(File file){
    	logger.trace("listFile(File) - start");

	     file.getPath(); 
		 List<File>  directoryList = new ArrayList<File>(); 
		 
		 List<File>  filelist = new ArrayList<File>(); 
		 

        // A folder that does not exist is created before listing.
        if(!file.exists()) { 
            file.mkdirs(); 
        }
        // listFiles gives null for a path it cannot list, which leaves both lists empty.
        if(file.listFiles() != null) {
        	for(File _file:file.listFiles()){
        		if (_file.isDirectory()){
        			directoryList.add(_file); 
        		}
        	}
        
        	// Only non-folders whose names end in .pdf in any case are kept, e.g. "Report.PDF" is
        	// listed and "notes.txt" is not.
        	for(File _file:file.listFiles()){
        		if(!_file.isDirectory() && _file.getName().toLowerCase().endsWith(".pdf")){
        			filelist.add(_file);
        		}
        	}
        }
        
        
        // File ordering compares paths, which within one folder means ordering by name.
        Collections.sort(directoryList);
        Collections.sort(filelist);
        
        // Files are appended after folders, so folders always come first.
        directoryList.addAll(filelist);
    	logger.trace("listFile(File) - end");
        return directoryList;
	}


}
