/*
 * Wraps one Android WebView for the app's browsing and page-capture screens: the constructor fixes
 * its display and security settings, and the other methods pass calls through to that view with
 * trace logging around each. Page images come from three paths that read the same view state: the
 * drawing cache, a Picture capture, or draw(), which renders the content height at the current
 * zoom into a new bitmap. scaleToFitA4 and scaleToMin change that zoom step by step, so calling
 * one before draw() changes the size of the bitmap draw() produces.
 */
package com.velralio.smartprint.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebManager {
	private final static Logger logger = LoggerFactory.getLogger(WebManager.class);
    private WebView myWebView;
    /**
     * The view passed in is configured in place rather than copied, so these settings also apply
     * wherever else the same WebView is used.
     */
    public WebManager(WebView wv){
        this.myWebView = wv;
        myWebView.setDrawingCacheEnabled(true);								//启用WebView绘图缓存
        myWebView.setVerticalScrollBarEnabled(false);						//设置不显示滚动条
        myWebView.setHorizontalScrollBarEnabled(false);						//设置不显示滚动条
        myWebView.requestFocus();
        final WebSettings webSettings = myWebView.getSettings();
        webSettings.setSupportZoom(true);									//支持放大缩小
        webSettings.setBuiltInZoomControls(true);							//支持可设置放大缩小
        webSettings.setJavaScriptEnabled(true);								//支持JavaScript
        webSettings.setSaveFormData(false); 								// 不保持表单数据
        webSettings.setSavePassword(false); 								// 不保存密码
        webSettings.setUseWideViewPort(true);								// 设置此属性，可任意比例缩放
        webSettings.setLoadWithOverviewMode(true);							// 缩放至屏幕的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);	// 普通布局
        webSettings.setPluginState(WebSettings.PluginState.ON);				// 支持插件
        webSettings.setAllowFileAccess(false);								// 禁止webview访问SDCard文件
    }
    
    public WebView getWebView(){
    	return myWebView;
    }
    
    /**
     * Replaces the wrapped view without running the constructor's setup, so a view set here keeps
     * whatever settings and drawing-cache state it already had.
     */
    public void setWebView(WebView webView) {
    	this.myWebView = webView;
    }
    
    
	// 停止加载
    public void stopLoading(){
    	logger.trace("stopLoading() - start");
    	myWebView.stopLoading();
    	logger.trace("stopLoading() - end");
    }
    
    //页面加载跳转
    public void reload(String mUrl){
    	logger.trace("reload(String) - start");
    	// Comparing with the view's current URL refreshes the same page in place instead of
    	// loading it again as a new entry; mUrl must not be null because equals is called on it.
    	if(mUrl.equals(myWebView.getUrl())) {
    		myWebView.reload();
    	} else {
    		myWebView.loadUrl(mUrl);
    	}
    	logger.trace("reload(String) - end");
    }
    
    //网页回退设置
    public boolean canGoBack(){
    	logger.trace("canGoBack() - start");
    	boolean returnboolean = myWebView.canGoBack();
    	logger.trace("canGoBack() - end");
    	return returnboolean;
    }
    //网页前进设置
    public boolean canGoForward(){
    	logger.trace("canGoForward() - start");
    	boolean returnboolean = myWebView.canGoForward();
    	logger.trace("canGoForward() - end");
    	return returnboolean;
    }
    //网页回退
    public void goBack(){
    	logger.trace("goBack() - start");
    	// Checking first makes the call a no-op when there is no earlier page in the history.
    	if(myWebView.canGoBack()) {
    		myWebView.goBack();
    	}
    	logger.trace("goBack() - end");
    }
    //网页前进启用
    public void goForward(){
    	logger.trace("goForward() - start");
    	if(myWebView.canGoForward()) {
    		myWebView.goForward();
    	}
    	logger.trace("goForward() - end");
    }
    
    //滚动到指定位置
    public void scrollTo(int x,int y){
    	logger.trace("scrollTo(int, int) - start");
    	myWebView.scrollTo(x, y);
    	logger.trace("scrollTo(int, int) - end");
    }
    
    //重新生成并取得绘图缓存
    public Bitmap getDrawingCache(Boolean i){
    	logger.trace("getDrawingCache(Boolean) - start");
    	// Destroying and rebuilding the cache before reading it makes the returned bitmap show the
    	// page as it is now rather than a cache built earlier; the bitmap belongs to the view's
    	// cache and can be recycled by a later destroyDrawingCache, so a caller that keeps it
    	// should copy it.
    	myWebView.destroyDrawingCache();//释放旧的图片缓存
    	myWebView.setDrawingCacheEnabled(true);//启用绘图缓存
    	myWebView.buildDrawingCache();//创建图片缓存
    	Bitmap returnBitmap = myWebView.getDrawingCache();
    	logger.trace("getDrawingCache(Boolean) - end");
    	return returnBitmap;
    }

    //释放图片缓存
    public void destroyDrawingCache(){
    	logger.trace("destroyDrawingCache() - start");
    	myWebView.destroyDrawingCache();
    	logger.trace("destroyDrawingCache() - end");
    }

    //创建图片缓存
    public void buildDrawingCache(){
    	logger.trace("buildDrawingCache() - start");
    	// Passing true builds the cache with auto-scaling on.
    	myWebView.buildDrawingCache(true);
    	logger.trace("buildDrawingCache() - end");
    }

    //加载页面
    public void loadUrl(String myUrl){
    	logger.trace("loadUrl(String) - start");
    	myWebView.loadUrl(myUrl);
    	logger.trace("loadUrl(String) - end");
    }
    
    public void setWebViewClient(WebViewClient myWebViewClient){
    	logger.trace("setWebViewClient(WebViewClient) - start");
    	myWebView.setWebViewClient(myWebViewClient);
    	logger.trace("setWebViewClient(WebViewClient) - end");
    }
    
    public void setWebChromeClient(WebChromeClient myWebChromeClient){
    	logger.trace("setWebChromeClient(WebChromeClient) - start");
    	myWebView.setWebChromeClient(myWebChromeClient);
    	logger.trace("setWebChromeClient(WebChromeClient) - end");
    }
    
    public String getTitle(){
    	logger.trace("getTitle() - start");
    	String returnString = myWebView.getTitle();
    	logger.trace("getTitle() - end");
    	return returnString;
    }
    public String getUrl(){
    	logger.trace("getUrl() - start");
    	String returnString = myWebView.getUrl();
    	logger.trace("getUrl() - end");
    	return returnString;
    }
    public int getHeight(){
    	logger.trace("getHeight() - start");
    	int returnint = myWebView.getHeight();
    	logger.trace("getHeight() - end");
    	return returnint;
    }
    public int getWidth(){
    	logger.trace("getWidth() - start");
    	int returnint = myWebView.getWidth();
    	logger.trace("getWidth() - end");
    	return returnint;
    }
    public Picture capturePicture(){
    	logger.trace("capturePicture() - start");
    	// Any exception from the capture is logged and becomes a null return, so callers must
    	// handle null.
    	Picture picture = null;
    	try {
			picture = myWebView.capturePicture();
		} catch (Exception e) {
			logger.warn("capturePicture()", e);
			e.printStackTrace();
		}
    	logger.trace("capturePicture() - end");
    	return picture;
    }
    public Bitmap draw(){
    	logger.trace("draw() - start");
    	Bitmap bmp = null;
    	try {
    		//用于描述 实际长度
			int height = (int) (myWebView.getContentHeight() * getScale());
	            bmp = Bitmap.createBitmap(myWebView.getWidth(), height, Bitmap.Config.ARGB_8888);
	            Canvas canvas = new Canvas(bmp);
	            myWebView.draw(canvas);
		} catch (Exception e) {
			logger.warn("capturePicture()", e);
			e.printStackTrace();
		}
    	logger.trace("draw() - end");
    	return bmp;
    }
    
    public float getScale(){
    	logger.trace("getScale() - start");
    	float returnfloat = myWebView.getScale();
    	logger.trace("getScale() - end");
    	return returnfloat;
    }
    public int getScrollX(){
    	logger.trace("getScrollX() - start");
    	int returnint = myWebView.getScrollX();
    	logger.trace("getScrollX() - end");
    	return returnint;
    }
    public int getScrollY(){
    	logger.trace("getScrollY() - start");
    	int returnint = myWebView.getScrollY();
    	logger.trace("getScrollY() - end");
    	return returnint;
    }
    
    public void scaleToMin(){
    	logger.trace("scaleToMin() - start");
    	// Repeats zoom-out steps until the view reports it can zoom out no further, leaving the
    	// smallest scale the view allows.
    	while (myWebView.zoomOut()) {
            myWebView.zoomOut();
        }
    	logger.trace("scaleToMin() - end");
    }
    
    public int scaleToFitA4(){
    	logger.trace("scaleToFitA4() - start");
    	// count starts at 1 and grows by one per zoom attempt, so a page already between scale 1.0
    	// and 1.5 returns 1. Zooming out runs first while the scale is above 1.5, then zooming in
    	// while it is below 1.0; either loop stops early when the view refuses another step, so
    	// the final scale can stay outside that range.
    	int count = 1;
    	while (myWebView.getScale() > 1.5) {
            count ++;
            if(!myWebView.zoomOut()){
            	break;
            }
        }
        while (myWebView.getScale() < 1.0) {
            count ++;
            if(!myWebView.zoomIn()){
            	break;
            }
        }
    	logger.trace("scaleToFitA4() - end");
    	return count;
    }
    
    public void setHttpAuthUsernamePassword(String host, String realm, String username, String password){
    	logger.trace("setHttpAuthUsernamePassword(String, String, String, String) - start");
    	myWebView.setHttpAuthUsernamePassword(host, realm, username, password);
    	logger.trace("setHttpAuthUsernamePassword(String, String, String, String) - end");
    }
    
    public byte[] getFavicon(){
    	logger.trace("getFavicon() - start");
    	// Returns null when the page has no favicon; otherwise the icon is JPEG-encoded at quality
    	// 100 into a new byte array, which drops any transparency.
    	byte[] returnbyteArray = null;
    	Bitmap bmp = myWebView.getFavicon();
    	if(null != bmp){
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    		returnbyteArray = baos.toByteArray();
    	}
    	logger.trace("getFavicon() - end");
    	return returnbyteArray;
    }
}
