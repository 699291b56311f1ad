/*
 * Main game activity that builds the Cocos2d-x GL view, an embedded web layer and the device and
 * SDK setup, and then starts a startup video on top. onCreate runs first: it reads the config
 * assets, installs any pending hot-update zip, lays out the GL view and the fixed WebView, loads
 * the MAC address, and initializes the phone listener and SDKs. Two web layers exist: the fixed
 * webView from the layout, which has the "android" JavaScript bridge, and winWebview, which is
 * built and destroyed on demand inside winWebviewRel. Callers pass both layers' margins in a
 * 1280x720 design space, which is scaled to real pixels. An avatar is picked or shot, cropped,
 * shrunk to a small JPEG and uploaded. A hot update needs DownloadZIPAct, then SetunZipFileName,
 * then a later onCreate to unpack it.
 */
package com.valvatix.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brasalia.media.MediaPlayerActivity;
import com.brasalia.mjq.lib.model.Global;
import com.brasalia.mjq.lib.sdk.ZennonoSdk;
import com.brasalia.mjq.lib.util.LogUtil;
import com.brasalia.publicpoker.qpw.R;
import com.valvatix.common.ui.widget.WebDialog;
import com.valvatix.common.utils.DeviceHelper;
import com.tencent.ysdk.api.YSDKApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.cocos2dx.util.DownloadHelper;
import org.cocos2dx.util.FileMDFive;
import org.cocos2dx.util.GameUtilJni;
import org.cocos2dx.util.PowerAndSignal;
import org.cocos2dx.util.StoreHelper;
import org.cocos2dx.util.Util;
import org.cocos2dx.util.WriteLog2;
import org.cocos2dx.util.unzip;

/**
 * Carries all activity lifecycle, key, result and web callbacks; most fields are static so that
 * static entry points such as closeIncludeWebView and restartApp can reach the live views.
 */
@SuppressLint({ "SetJavaScriptEnabled" })
public class BaseActivity extends Cocos2dxActivity{
	
	// Throws rather than returning null, so callers fail fast when no activity object has been
	// built yet in this process.
	public static BaseActivity getInstance(){
		if(instance ==null){
			throw new NullPointerException("BaseActivity isn't create");
		}
		return instance;
	}
		
	// Holds the most recently constructed activity; a newer instance overwrites it.
	private static BaseActivity instance = null;
	
	// Set in the constructor, not in onCreate, so getInstance works as soon as Android
	// instantiates the activity, even for an instance that onCreate then finishes at once.
	public BaseActivity(){  
	    instance=this;  
    }  
	
	//拍照
	private static final int FROM_CAMERA = 1;
	//相册
	private static final int FROM_PHOTO = 2;
	//图片裁剪
	private static final int IMAGE_CUT = 3;
	// Message code that mHandler turns into starting the crop activity; onActivityResult posts it
	// after a camera or gallery result.
	private static final int HANDLER_CUT_PICTRUE = 8;
	// Message code for reading the Wi-Fi MAC inside mHandler.
	private static final int HANDLER_GET_MAC_SUCC = 9;
	// Public so other classes can post it to mHandler to report that the payment SDK is ready.
	public static final int HANDLER_INIT_PAYMENT = 10;
    // Request code of the crop activity; its result is read from imageUri rather than from the
    // returned Intent.
    public static final int CHOOSE_BIG_PICTURE = 12;
	public static final int  SCAN_RESULT_OK  = 13;
	
	// URL last opened by openIncludeWebView; onKeyDown treats this page as the base and closes the
	// view on back instead of navigating back from it.
	private static String WebURLString = null;

    // Application context set in onCreate, for code that must outlive this activity.
    public static Context cont = null;
    // These three views are static and stay null until initWebView runs, so closeIncludeWebView
    // and onKeyDown must only run after onCreate.
    private static WebView webView;
    private static RelativeLayout webViewRel;
    private static ProgressBar webViewProgress;
    // The stage web view; it is null whenever none exists, and createWinWebview and removeWebview
    // keep at most one alive.
    public WebView winWebview = null;
    private static RelativeLayout winWebviewRel;
    public static int Jingmo = 0;
    public static boolean closeBug = true;

    // Set by a launch or deep link; stays 0 when no link was given or its roomid is not a number.
    public static double latitude = 0;
    public static double longitude = 0;
    public static String address = "";
    // newZipPackageName and ZIPMD5 are filled by DownloadZIPAct and read by SetunZipFileName, so
    // the two calls must come in that order in the same process.
    public static String newZipPackageName ="";
    public static String ZIPMD5 ="";
    
    // Display size in pixels, captured once in onCreate, and the basis for scaling 1280x720 design
    // coordinates.
    private static int width;
    private static int height;
		    
    // The activity itself; restartApp casts it back to BaseActivity.
    public static Context mContext;
    public static AudioManager audio;

    // Output file of the last camera capture, read when the FROM_CAMERA result arrives.
    private File mFile;
    	
	private PowerAndSignal powersignal;
	
	// This class never changes it, so the HANDLER_GET_MAC_SUCC report depends only on the Wi-Fi
	// state.
	private int SetMacTag = 0;
	
	// Room id taken from the link that launched the activity; it is 0 otherwise.
	public static int WebEnterRoom = 0;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// The setup order below matters: unZipFile sets GameUtilJni.HotDownloadName, which every
		// later download path is built from, and the layout must be set before any findViewById.
		cont=this.getApplicationContext();

		Intent  intent  =  getIntent();
		String  action  =  intent.getAction();
		// A relaunch that only brought an existing task to the front finishes this extra instance
		// before any setup; onDestroy checks the same flag to skip teardown of objects that were
		// never made.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
		    // Activity was brought to front and not created
		    Log.e("BaseActivity", "BaseActivity onCreate...2");
		    finish();
		    return;
		}
		// A room link that starts the game carries the room id, as onNewIntent reads it.
		if (Intent.ACTION_VIEW.equals(action) && "sxmjq".equals(intent.getScheme())) {
			// A query of roomid=123456 yields 123456; a non-numeric value is logged and
			// WebEnterRoom keeps 0.
			String roomId = intent.getData().getQueryParameter("roomid");
			if (roomId != null) {
				try {
					WebEnterRoom = Integer.parseInt(roomId);
				} catch (NumberFormatException e) {
					LogUtil.e(e);
				}
			}
		}

		// Stops the screen from sleeping while the game runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		audio = (AudioManager) getSystemService(AUDIO_SERVICE);
		ClipboardManager mClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		
		DisplayMetrics metrics = new DisplayMetrics();
		// The window's display metrics give the pixel width and height that the web layers scale
		// against.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		width = metrics.widthPixels;
		height = metrics.heightPixels;
				
		mContext =this;
		// Util and GameUtilJni get this activity before unZipFile and the views use them.
		Util.initialize(this);
		GameUtilJni.init(this);
		GameUtilJni.setActivity(this);
		
		unZipFile();
		// File logging starts only when a marker file exists in external storage.
		if(openlogfileIsExists()){
			WriteLog2 Log2 = WriteLog2.getInstance();
			Log2.startLog();
		}

		setContentView(R.layout.activity_main);

		@SuppressWarnings("deprecation")
		Cocos2dxGLSurfaceView glSurfaceView = (Cocos2dxGLSurfaceView)findViewById(R.id.mGLSurfaceView);
		this.mGLSurfaceView = glSurfaceView;
		// Arguments are red, green, blue, alpha, depth and stencil bits: a 565 color buffer with
		// no alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
		this.mGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

		this.mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		// The edit text and the GL view are linked both ways so that keyboard input typed into the
		// text field reaches the game renderer.
		Cocos2dxEditText edittext = (Cocos2dxEditText) findViewById(R.id.edittext);
		this.mGLSurfaceView.setCocos2dxEditText(edittext);
		edittext.setCocos2dxGLSurfaceView(this.mGLSurfaceView);
		
		// Must be found here, because createWinWebview and removeWebview add to and hide this
		// container.
		winWebviewRel = (RelativeLayout) findViewById(R.id.winWebView_rel);
		
		// 网页视图
		initWebView();
		
		// The channel ids are only logged here; AppConfig keeps them for other code.
		AppConfig.readChannelId(this);
        String channelId = AppConfig.channelId;
        String childChannelId = AppConfig.childChannelId;
        Log.e("AppConfig", "AppConfig..." + channelId+".."+childChannelId);
        
        DeviceHelper.initialize(this);
        //获取mac地址
        String mac = StoreHelper.getStoreMac();
        // A stored value shorter than 2 characters counts as missing. The fallback "0" is not
        // stored, since only values longer than 2 are saved, so the next launch tries again.
        if (mac.length() < 2)
        {
        	mac = getMac();
        	if (mac == null) mac = "0";
            if(mac.length() > 2){
            	StoreHelper.saveStoreMac(mac.toLowerCase());
            }            
        }         
        // Whatever was found, including "0", becomes the address DeviceHelper reports.
        DeviceHelper.mac_address = mac;
        
        // The listener is created only on a full start; onDestroy unregisters it.
        powersignal= new PowerAndSignal();
        powersignal.m_activity=this;
        powersignal.telPhontLisntener();
        
        ZennonoSdk.instance().initInActivity(this);
        // Runs last, so the video activity opens over a game that is already initialized.
        playStartUpVideo();
	}
	
	public void playStartUpVideo()
	{
		// Opens MediaPlayerActivity over this one; the zero animations make the switch instant.
		Intent myIntent = new Intent(this, MediaPlayerActivity.class);
		startActivity(myIntent);
		overridePendingTransition(0, 0);
	}

	// Static accessor that simply passes through DeviceHelper.memory.
	public static int getmemorybase(){
		return DeviceHelper.memory;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    @Override 
    protected  void  onRestart() {
        // Each lifecycle hook calls super first and then forwards the same event to YSDKApi.
        super.onRestart();
        // ysdk onRestart
        YSDKApi.onRestart(this);
    }
    
    @Override
    protected  void  onStop() {
        super.onStop();
        // ysdk onStop
        YSDKApi.onStop(this);
    }
    
    @Override 
    protected  void  onResume() {
        super.onResume();
        // ysdk onResume
        YSDKApi.onResume(this);
    }
    
    @Override
    protected  void  onPause() {
        super.onPause();
        // ysdk onPause
        YSDKApi.onPause(this);
    }

		
	// 网页控件
	private void initWebView(){
		// Binds the fixed web layer declared in the layout; its parent layout is shown and hidden
		// along with it.
		webViewRel = (RelativeLayout) findViewById(R.id.webView_rel);
		webViewProgress = (ProgressBar) findViewById(R.id.webView_progressBar);
		webView = (WebView) findViewById(R.id.webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // JavaScript is needed for the page to call the "android" bridge added below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // These cache and form settings are optional; a failure is logged and setup goes on.
        try {
        	webView.getSettings().setAppCacheEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setSaveFormData(true);
            webView.getSettings().setSupportZoom(true);
        } catch (Exception e) {
            e.printStackTrace();
        }        
        // The page reaches JsCallAndroidInterface as window.android, for example
        // window.android.webBackBtnCallFun(1).
        webView.addJavascriptInterface(new JsCallAndroidInterface(this), "android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (url.startsWith("weixin://wap/pay?")) {
            		Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // no app here takes the payment link
                        e.printStackTrace();
                    }
            	} else {
            		view.loadUrl(url);
				}            	
            	return true;
            }
            //https页面证书错误时不加载
            @Override
            public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {  
                handler.cancel();  
            }  

        });
        
        // A download starts no transfer here; the URL is handed to whatever app opens it, through
        // the activity context.
        webView.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				 mContext.startActivity(intent);
			}
		});
    }
    
    // 隐藏网页视图
    public void setVisibleWebView(boolean isVisible){
    	// Does nothing before initWebView has set both views.
    	if (webView != null && webViewRel != null) {
			if (isVisible) {
				webViewRel.setVisibility(View.VISIBLE);
				webView.setVisibility(View.VISIBLE);
			}else{
	    		webView.setVisibility(View.GONE);
	    		webViewRel.setVisibility(View.GONE);
			}
    	}
    }
        
    // 开启网页视图
    public void openIncludeWebView(String url, int left, int top, int right, int bottom){
		// Scale factors from the 1280x720 design space; on a 1920x1080 screen dx = dy = 1.5, so
		// left=100 becomes ceil(150.0)=150 px and top=50 becomes 75 px.
		float dx = (float)(((double)width) * 1.0 / 1280);  
		float dy = (float)(((double)height) * 1.0 / 720); 
        int tpLeft = (int)Math.ceil(dx * left);
        int tpTop = (int)Math.ceil(dy * top); 
        int tpRight = (int)Math.ceil(dx * right);
        int tpBottom = (int)Math.ceil(dy * bottom);
        Log.e("openIncludeWebView...", "openIncludeWebView....11");
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The four values are margins inside the full-screen container, so right and bottom are
        // distances from those edges, not coordinates.
        params.setMargins(tpLeft, tpTop, tpRight, tpBottom);
        webViewRel.setLayoutParams(params);
        webViewRel.setVisibility(View.VISIBLE);
        // History and cache are cleared so that back navigation cannot reach an earlier page and
        // the URL just loaded becomes the base page that onKeyDown compares against.
        webView.clearHistory();
        webView.clearCache(true);
    	webView.loadUrl(url);
    	WebURLString =url;
    	webView.setVisibility(View.VISIBLE);
    }
    
    // 关闭网页视图
    public static void closeIncludeWebView(){
    	// Loading about:blank stops the page, for example its media or scripts, while the view
    	// stays attached for later reuse.
    	webView.setVisibility(View.GONE);
    	webViewRel.setVisibility(View.GONE);
    	webView.loadUrl("about:blank");
    }

    // 在线客服
    public void openOnlineServer(String url){
    	// The URL is handed to a WebDialog built on the activity context; how it is shown is up to
    	// WebDialog.
    	WebDialog webDialog = new WebDialog(mContext, R.style.BackgroundOnly, true, 1);
    	webDialog.setUrl(url);
    }

	// Used only by the stage web view created in createWinWebview.
	private class JWebChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// A load that reaches 100% on about:blank hides the view and its parent. Any other
			// finished page shows both, so the stage layer appears once its content is loaded. The
			// GL-thread runnable only logs.
			if(newProgress == 100){
		    	Log.e("onProgressChanged...", "onProgressChanged....00");
		     if("about:blank".equals(view.getUrl())){
		    	 Log.e("onProgressChanged...", "onProgressChanged....11");
		    	 ((View) view.getParent()).setVisibility(View.GONE);
		    	 view.setVisibility(View.GONE);
		     }else { 
		    	 ((View) view.getParent()).setVisibility(View.VISIBLE);
			     view.setVisibility(View.VISIBLE);
			      Global.mainActivity.runOnGLThread(new Runnable(){
					public void run(){
						Log.e("onProgressChanged...", "onProgressChanged....22");
					}
				});
		    	
		     }
	       
			}else { 
			    Log.e("onProgressChanged...", "onProgressChanged....33");
		      
			}
		}
		
		// 处理alert消息
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Alerts double as a command channel: "x goto=shop" passes "shop", everything after
			// the first "goto=", to GameUtilJni.onJsAlert and shows no dialog.
			int pos  = message.indexOf("goto=");
			if( pos >= 0){
				String tag = message.substring(pos+"goto=".length());
				GameUtilJni.onJsAlert(tag);	
				result.confirm();
			}else{
				AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
				b.setTitle("提示").setMessage(message).setPositiveButton("确定", null);
				b.setCancelable(false);
				AlertDialog dialog = b.create();
				dialog.show();
				// The result is confirmed at once, so the page's alert() returns without waiting
				// for the tap on OK.
				result.confirm();	
			}
			return true;
		}
		// 处理confirm消息
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {	  		
	        // The page's confirm() waits until one of OK, Cancel or a dialog cancel settles the
	        // result: true on OK and false on the other two.
	        AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
	        b.setTitle("提示").setMessage(message)
	        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		            result.confirm(); 
		        } 
	        })
	        .setNeutralButton("取消", new DialogInterface.OnClickListener() {	    	
		        public void onClick(DialogInterface dialog, int which) {
		        	result.cancel();    	
		        }   
	        });
	        
	        b.setOnCancelListener(new DialogInterface.OnCancelListener() {		    
		        public void onCancel(DialogInterface dialog) {
		        	result.cancel();
		        }
	        });    
	        
	        // Not cancelable, so back does not close the dialog and the user must pick a button.
	        b.setCancelable(false);
	        AlertDialog dialog = b.create();    
	        dialog.show();
            return true;
		}
		// 处理提示消息
		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result){
			// The single-line field starts at the page's default value, and OK returns whatever
			// text it holds to prompt().
			AlertDialog.Builder b = new AlertDialog.Builder(view.getContext());
			b.setTitle("提示").setMessage(message);
			final EditText et = new EditText(view.getContext());
			et.setSingleLine();
			et.setText(defaultValue);
			
			b.setView(et).setPositiveButton("确定", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					result.confirm(et.getText().toString());
				}
			})
			.setNeutralButton("取消", new DialogInterface.OnClickListener() {	    	
		        public void onClick(DialogInterface dialog, int which) {
		        	result.cancel();    	
		        }    
	        });
			AlertDialog dialog = b.create();
			dialog.show();
			return true;
		}
	}
	
    // Bridge methods are invoked on a WebView background thread, so each one posts its work: to
    // the GL thread to run game script, or to the UI thread to touch a WebView.
    final class JsCallAndroidInterface{
	    private Context mContext;
	 
	    JsCallAndroidInterface (Context context){
	        mContext = context;
	    }
	    
	    @JavascriptInterface
	    public void callclient(final int type,String msg){
	    	Global.mainActivity.runOnGLThread(new Runnable(){
				public void run(){ 
					Cocos2dxJavascriptJavaBridge.evalString("onWebShareCallback("+type+")");  
				}
			});
	    }
	   
	    @JavascriptInterface
	    public void webBackBtnCallFun(final int type){
	    	Global.mainActivity.runOnGLThread(new Runnable(){
				public void run(){
					Log.e("TTTT", "调用成功......webBackBtnCallFun");
					Cocos2dxJavascriptJavaBridge.evalString("onWebBackFun("+type+")");  
				}
			});    	
	    	
	    }
	    
	    @JavascriptInterface
	    public void openUrlForBrowser(final String url,final String header){
	    	Global.mainActivity.runOnUiThread(new Runnable(){
				public void run(){
		    	    Map<String, String> extraHeaders = new HashMap<String, String>();
		    	    extraHeaders.put("Referer", header); //头参数要根据情况添加
		    	    Log.e("TTTT", "调用成功："+url);
		    		webView.loadUrl(url,extraHeaders);
				}
			});
	    }
	    
	    @JavascriptInterface
	    public void WebChangeSceneCallback(final  String sceneName,final int index){
	    	Global.mainActivity.runOnGLThread(new Runnable(){
				public void run(){
					Cocos2dxJavascriptJavaBridge.evalString("onWebChageSceneCallback("+toJsString(sceneName)+")");  
				}
			});
	    }

	    private String toJsString(String value) {
	    	if (value == null) return "null";
	    	StringBuilder sb = new StringBuilder("\"");
	    	for (char c : value.toCharArray()) {
	    		if (c == '"' || c == '\\') {
	    			sb.append('\\').append(c);
	    		} else if (c < 0x20 || c == 0x2028 || c == 0x2029) {
	    			sb.append(String.format("\\u%04x", (int) c));
	    		} else {
	    			sb.append(c);
	    		}
	    	}
	    	return sb.append('"').toString();
	    }
	}
    
  // 舞台网页
    @SuppressLint("InlinedApi")
	public void createWinWebview(String url, int left, int top, int right, int bottom) {
    	// Any previous stage view is destroyed first, so only one ever exists.
    	removeWebview();
    	winWebview = new WebView(mContext);
    	android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
    	winWebview.setLayoutParams(lp);
    	// Color 0 is fully transparent, letting the game show through around the page's content.
    	winWebview.setBackgroundColor(0);
		winWebviewRel.addView(winWebview);
    	winWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        winWebview.getSettings().setJavaScriptEnabled(true);
        winWebview.getSettings().setBuiltInZoomControls(false);
        winWebview.getSettings().setUseWideViewPort(true);
        try {
            winWebview.getSettings().setAppCacheEnabled(true);
            winWebview.getSettings().setLoadsImagesAutomatically(true);
            winWebview.getSettings().setSaveFormData(true);
            winWebview.getSettings().setSupportZoom(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        winWebview.setWebChromeClient(new JWebChromeClient());

        winWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// Every link stays inside the stage view, with no external app handoff like the
            	// fixed view's payment links.
            	view.loadUrl(url);
                return true;
            }
            
            //https页面证书错误时不加载
            @Override
            public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {  
                handler.cancel();  
            }

        });
        
        winWebview.setDownloadListener(new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Uri uri = Uri.parse(url);
				 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				 mContext.startActivity(intent);
			}
		});

        winWebview.loadUrl(url);
        
        
		// Same 1280x720 scaling as openIncludeWebView; the margins set the container's inset from
		// each screen edge.
		float dy = (float)(((double)height) * 1.0 / 720); 
		float dx = (float)(((double)width) * 1.0 / 1280); 
        int tpLeft = (int)Math.ceil(dx * left);
        int tpTop = (int)Math.ceil(dy * top); 
        int tpRight = (int)Math.ceil(dx * right);
        int tpBottom = (int)Math.ceil(dy * bottom);
        
        float dw = (width-tpLeft-tpRight) * 1.0f / 1280;
        float dh = (height-tpTop-tpBottom) * 1.0f / 720;
        float df = Math.min(dw, dh); 
        
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(tpLeft, tpTop, tpRight, tpBottom);
        winWebviewRel.setLayoutParams(params); 
        winWebviewRel.setVisibility(View.VISIBLE);
    }
    
   public void setVisibleWebview(boolean isVisible){
	   Log.e("pqh setVisibleWebview", "setVisibleWebview..." + isVisible);
    	// Acts on the stage view only, and does nothing while none exists; setVisibleWebView
    	// handles the fixed one.
    	if (winWebview != null) {
    		 Log.e("pqh setVisibleWebview", "setVisibleWebview...1");
			if (isVisible) {
				 Log.e("pqh setVisibleWebview", "setVisibleWebview...2");
		    	 winWebview.setVisibility(View.VISIBLE);
		    	 winWebviewRel.setVisibility(View.VISIBLE);
			}else{
				 Log.e("pqh setVisibleWebview", "setVisibleWebview...3");
			     winWebview.setVisibility(View.GONE);
			     winWebviewRel.setVisibility(View.GONE);
			}
    	}
    }
    
    public void removeWebview(){
    	if (winWebview != null) {
    		// The view is detached before destroy() frees it, and then the field is cleared so
    		// later calls see that none exists. INVISIBLE keeps the container's layout space.
    		winWebviewRel.removeView(winWebview);
    		winWebview.destroy();
    		winWebview = null;
    		winWebviewRel.setVisibility(View.INVISIBLE);
		}
    }
    
    @Override
	public void onDestroy(){	    	 
		 Log.e("onDestroy", "onDestroykk....1");
		 // An instance finished early in onCreate never created powersignal, so it only runs
		 // super.onDestroy here.
		 if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
	    		 Log.e("onDestroy", "onDestroykk....2");
	    		 super.onDestroy();
	    		 return;
		 }
	    	 
		 Log.e("onDestroy", "onDestroykk....3");
			 super.onDestroy();
			 powersignal.unregister_telPhontLisntener();
			 YSDKApi.onDestroy(this);
	}
    
    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent event)
    {	
    	Log.e("pqh", "onKeyDown...");
        // Volume keys move the music stream one step from its current level; the last argument 1
        // is AudioManager.FLAG_SHOW_UI, which shows the system volume panel.
        int currentVolume  = audio.getStreamVolume( AudioManager.STREAM_MUSIC );// 获取当前值  
        switch (keyCoder)  
        {  
        case KeyEvent.KEYCODE_VOLUME_UP: // 增大音量键
        	  audio.setStreamVolume( AudioManager.STREAM_MUSIC, currentVolume  + 1, 1 );
        	  break;  
        case KeyEvent.KEYCODE_VOLUME_DOWN: // 降低音量键  
        	  audio.setStreamVolume( AudioManager.STREAM_MUSIC, currentVolume  - 1, 1 );        // 设置当前值               
        	  break;  
        // Every other key lands here, not just back. Back with history on a page other than
        // WebURLString steps back. In all other cases the fixed view is hidden and the game is
        // told to close its web dialog.
        default:
        	 if ((webView.canGoBack()) && keyCoder ==  KeyEvent.KEYCODE_BACK)  
             {		
        		if (WebURLString != null && WebURLString.equals(webView.getUrl())) {
           		 	webView.setVisibility(View.GONE);
           		 	GameUtilJni.closeWebDialog();
				}else{
					webView.goBack();
				}
             }else{
            	 webView.setVisibility(View.GONE);
            	 GameUtilJni.closeWebDialog();
             }
            break;
        } 
       // Returns false for every key, reporting the event as not consumed.
       return false ;
    }

    private Bitmap decodeUriAsBitmap(Uri uri){
        Bitmap bitmap = null;
        try {
            // A missing or unreadable URI gives null, which callers check before compressing.
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } 
        return bitmap;
    }

    
    public void OpenCamera()
    {
    	 Log.e("A", "OpenCamera..");
		// Despite the name, this opens the image gallery picker; its result comes back under
		// FROM_PHOTO.
		Intent getAlbum = new Intent(Intent.ACTION_PICK);
        getAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");  
        startActivityForResult(getAlbum, FROM_PHOTO);
    }
    
    public void OpenCameraZhaopian()
    {
		Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);			
		//注意这里，创建一个File对象用于存储拍摄的图片	
		mFile=Util.getOutputMediaFile();
		Uri uri = Uri.fromFile(mFile);
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);	
		startActivityForResult(intentFromCapture, FROM_CAMERA);	
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.d("xxx", "resultCode="+resultCode);
        // Every result goes to YSDKApi first, so SDK login or payment screens get their results
        // whatever the request code.
        YSDKApi.onActivityResult(requestCode, resultCode, data);
        final String UPLOAD_HOST = Global.SERVER_PAY + "updavatar";

		// Camera and gallery results both become a crop request. It is posted through mHandler
		// with a 100 ms delay instead of being started directly inside this callback.
		if (requestCode == FROM_CAMERA && resultCode == Activity.RESULT_OK) {
            //相机返回
            Intent intent = getImageClipIntent(Uri.fromFile(mFile));
        	Message msg_h = mHandler.obtainMessage(HANDLER_CUT_PICTRUE);
  			msg_h.obj = intent;
  			mHandler.sendMessageDelayed(msg_h, 100);
		}else if (requestCode == FROM_PHOTO  && resultCode == Activity.RESULT_OK){
            //相册返回
            Uri originalUri = data.getData();
            Intent intent = getImageClipIntent(originalUri);
        	Message msg_h = mHandler.obtainMessage(HANDLER_CUT_PICTRUE);
  			msg_h.obj = intent;
  			mHandler.sendMessageDelayed(msg_h, 100);
		} else if (requestCode == IMAGE_CUT && data != null) {
            // This branch reads a bitmap returned inline in the "data" extra.
            Bitmap cutBitmap = data.getParcelableExtra("data");
			if (cutBitmap != null) {
				Bitmap bitmap = comp(cutBitmap);
                Log.d("xxx", "bitmap1="+bitmap);
				// A resultCode of 0 is RESULT_CANCELED, so a cancelled result is not uploaded.
				if (bitmap != null && resultCode != 0) {
					// 上传头像
					new PostAsyncTask(this,bitmap).execute(UPLOAD_HOST);
                }

				
			}
		}else if(requestCode == CHOOSE_BIG_PICTURE){
            // The crop wrote its output to imageUri, since return-data is false, so the image is
            // read back from that file.
            Bitmap cutBitmap = decodeUriAsBitmap(imageUri);
             if(cutBitmap != null){
             	Bitmap bitmap = comp(cutBitmap);
                 Log.d("xxx", "bitmap2="+bitmap);
             	if (bitmap != null && resultCode != 0) {
                     // 上传头像
                     new PostAsyncTask(this,bitmap).execute(UPLOAD_HOST);
				}
             }

		
		}
	}

	private Intent getImageClipIntent(Uri picuri) {
		// Side effect: sets imageUri, which the CHOOSE_BIG_PICTURE result later reads, so a crop
		// intent must be built before its result arrives.
		imageUri = GetAbsoluteUri();
		// Asks for a square 1:1 crop scaled to 720x720 and written to imageUri.
		Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(picuri, "image/*").putExtra("crop", "true")
	            .putExtra("aspectX", 1).putExtra("aspectY", 1).putExtra("outputX", 720).putExtra("outputY", 720)
	            .putExtra("scale", true).putExtra(MediaStore.EXTRA_OUTPUT, imageUri).putExtra("scaleUpIfNeeded", true);
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);  
		
		return intent;
	}
	
	private Uri GetAbsoluteUri(){	
	       String websiteHtml = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath();
	        
          // A fixed file name at the storage root, so each crop overwrites the previous one.
          Uri uri = Uri.parse(websiteHtml+ "/temp_head_cut.jpg");
 	
          return uri;
	}
	
	Uri imageUri = null;
	
	/**
	 * 获取设备MAC地址
	 * 
	 * @return 设备MAC地址
	 */

	public String getMac() {
    // The wlan0 value is the first line printed by cat, trimmed. If that is empty, the eth0 file
    // is read, uppercased and cut to 17 characters, the length of aa:bb:cc:dd:ee:ff. Failures are
    // logged, and the result is "" when both sources fail.
    String line = "";
    String macSerial = "";
    try {
        Process pp = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
        InputStreamReader ir = new InputStreamReader(pp.getInputStream());
        LineNumberReader input = new LineNumberReader(ir);
        for (; null != line; ) {
            line = input.readLine();
            if (line != null) {
                macSerial = line.trim();// 去空格
                break;
            }

        }
        input.close();
        pp.destroy();
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    // macSerial starts as "" and is only ever set from a trimmed line, so only the empty check can
    // be true here.
    if(macSerial == null || "".equals(macSerial)){
        try{
            String macSerialr = loadFileAsString("/sys/class/net/eth0/address").toUpperCase().substring(0,17);
            macSerial = macSerialr;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    return macSerial;
}

  public static String loadFileAsString(String fileName) throws Exception {
        FileReader reader = new FileReader(fileName);
		String text = loadReaderAsString(reader);
       reader.close();
        return text;
  }
  
  // Reads in 4096-char chunks until read returns -1; the caller owns and closes the reader.
  public static String loadReaderAsString(Reader reader) throws Exception {
      StringBuilder builder = new StringBuilder();
      char[] buffer = new char[4096];
      int readLength = reader.read(buffer);
      while (readLength >= 0) {
          builder.append(buffer, 0, readLength);
          readLength = reader.read(buffer);
      }
      return builder.toString();
  }
  
	public void restart(){
		Log.e("pqh", "restartappkk....4");
		// Finishes this activity and starts the launcher intent in a cleared task, then kills the
		// current process, so the game comes back up in a fresh process.
		finish();
		Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(
                getBaseContext().getPackageName());
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
	    android.os.Process.killProcess(android.os.Process.myPid());
	    Log.e("pqh", "restartappkk....5");
	}
	
	 // Needs onCreate to have run, because mContext is the activity that is cast back here.
	 public static void restartApp(){
		 Log.e("pqh", "restartappkk....3");
		 ((BaseActivity) mContext).restart();
	 }
	 
	 // True if either openlog.txt or IP_PORT_CONFIG_MJ.txt exists at the external storage root;
	 // any exception counts as false.
	 public boolean openlogfileIsExists(){
		 boolean isExite = false;
		 try{
			 String Path=Environment.getExternalStorageDirectory().getPath();  
	         if( Path != null){
	              String zipP = Path +"/openlog.txt";
	              File f=new File(zipP);
	              if(f.exists()){
	            	  isExite = true;
	              }else{
	            	  String zipP1 = Path +"/IP_PORT_CONFIG_MJ.txt";
		              File f1 = new File(zipP1);
		              if(f1.exists()){
		            	  isExite = true;
		              }
	              }	                      

	         }
		 }
			 catch(Exception e) {
				 
        }
         
		 return isExite;
	 }
	 
	// Copies one byte at a time until end of stream; the caller must close is.
	public byte[] InputStreamToByte(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		while ((ch = is.read()) != -1) {
			bytestream.write(ch);
		}
		byte imgdata[] = bytestream.toByteArray();
		bytestream.close();
		return imgdata;

	}

	public void DownloadZIPAct(String path, String md5) {

		// Takes the file name after the last '/', so .../v2/update.zip gives update.zip.
		String newStr = path.substring(path.lastIndexOf("/") + 1, path.length());
		newZipPackageName = newStr;
		// The MD5 is stored in lowercase; unZipFile later compares it with equals, which is
		// case-sensitive.
		String md5Lower = md5.toLowerCase();

		ZIPMD5 = md5Lower;
		// The path depends on GameUtilJni.HotDownloadName, which unZipFile sets during onCreate.
		String dir = GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/download/";
		DownloadHelper.instance().httpDownload(path, dir, newStr,true);

	}
	
	public void CreateText() throws IOException
	{
		// Makes sure the download and assets folders under the hot-update root exist; mkdirs
		// reports failure by returning false, and that value is not checked.
		String dir = GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/download/";
		File  file = new File(dir);
		if (!file.exists())
		{
			try
			{
				file.mkdirs();
			}
			catch (Exception e)
			{
			}
		}
		
		dir = GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/assets/";
		file = new File(dir);
		if (!file.exists())
		{
			try
			{
				file.mkdirs();
			}
			catch (Exception e)
			{
			}
		}
	}
		
	public void SetunZipFileName() {
		String zipP = GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/download/";
		zipP = zipP + newZipPackageName;
		// Saves the pending zip path and its MD5 for unZipFile to find on the next start. commit
		// writes synchronously, so the values survive a restart that kills the process right
		// afterward.
		SharedPreferences sp = getSharedPreferences("Datadefault", MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("hotdownload", zipP);
		editor.putString("hotdownloadmd5", ZIPMD5);
		editor.commit();
	}
	
	// Created with the no-argument constructor while the activity is constructed on the main
	// thread, so messages run on the UI thread.
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case HANDLER_CUT_PICTRUE:
				Intent intent = (Intent) msg.obj;
				startActivityForResult(intent, CHOOSE_BIG_PICTURE);
				break;

			case HANDLER_GET_MAC_SUCC:
				String macString ="0";
				WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				int wifi_state = wifiManager.getWifiState();
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				// When a MAC is available it is stored for DeviceHelper and Wi-Fi is switched off.
				// The game is only told the address when Wi-Fi was enabled at the moment its state
				// was read.
				String mac = wifiInfo.getMacAddress();
				Log.e("aa", "macis 1..." + mac);
				Log.e("aa", "macis sta 1..." + wifi_state);
		        if (mac != null)
		        {
		        	macString  = mac;
		        	DeviceHelper.mac_address = macString;
		        	wifiManager.setWifiEnabled(false);
		        }
				      
				if (0==SetMacTag &&  wifi_state==WifiManager.WIFI_STATE_ENABLED)
				{
					GameUtilJni.onSetMacAdd(macString);
				}
				
				break;

			case HANDLER_INIT_PAYMENT:
				GameUtilJni.PaymentSDKInitOK();
				break;
			default:
				break;
			}
		}
	};
	
	private Bitmap  compressImage(Bitmap image) { 
		// Encodes at quality 100, then re-encodes at 50, 40, ... while the JPEG exceeds 60 KB.
		// After the pass at 0 quality the loop stops with a toast, and whatever bytes are held are
		// decoded back into a Bitmap.
		int tupianzhiliang=60;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中 
		int options = 60; 
		while ( baos.toByteArray().length / 1024>tupianzhiliang) {	
			//循环判断如果压缩后图片是否大于60kb,大于继续压缩 
			baos.reset();//重置baos即清空baos 
			options -= 10;//每次都减少10 
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中 

			if(options<1){
				Toast.makeText(this, "文件过大,建议更换后重试", Toast.LENGTH_SHORT).show();
				break;
			}
			
		Log.d("xxx", "压缩质量"+options);	
		Log.d("xxx", baos.toByteArray().length / 1024+"图片大小");	
			} 
		
		Log.d("xxx", baos.toByteArray().length / 1024+"图片大小");	
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中 
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片 
		return bitmap; 
	} 
	private Bitmap comp(Bitmap image) { 	 
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
        // Re-encoded at quality 50 when the quality-100 JPEG is over 60 KB.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		
		if(baos.toByteArray().length / 1024>60) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, 50, baos);
		} 
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		BitmapFactory.Options newOpts = new BitmapFactory.Options(); 
		// The first decode only reads the dimensions, which decide the sample size.
		newOpts.inJustDecodeBounds = true; 
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, newOpts);
        newOpts.inJustDecodeBounds = false;
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        float hh = 1980f;	
		float ww = 1080f; 
		// The default of 4 holds unless the image is landscape and wider than 1080 or portrait and
		// taller than 1980. For 2400x1600 the value is (int)(2400/1080)=2. A 720x720 crop is
		// square and keeps 4, so it is sampled down by 4 per side.
		int be = 4;
		if (w > h && w > ww)  {
            be = (int) (newOpts.outWidth / ww);
      } else if (w < h && h > hh)  {
            be = (int) (newOpts.outHeight / hh);
      }
		// Guards a zero result so inSampleSize is at least 1.
		if (be <= 0) be = 1; 
		newOpts.inSampleSize = be;
        ByteArrayInputStream isBm1 = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap1 = BitmapFactory.decodeStream(isBm1, null, newOpts);

        return compressImage(bitmap1);
    }


    public void unZipFile(){

		  // The game id and channel id come from two asset property files; a missing or unreadable
		  // file throws, which aborts onCreate.
		  Properties pro = new Properties();

		  InputStream is;
		try {
			is = getAssets().open("mykjcofing.properties");
			pro.load(is);
			is.close();

		} catch (IOException e) {
			throw new RuntimeException("mykjcofing.properties未配置或配置错误");
		} 
		String gameid = pro.getProperty("gid");
		
		Properties channelPro = new Properties();

		  InputStream channelIS;
		try {
			channelIS = getAssets().open("channel.properties");
			channelPro.load(channelIS);
			channelIS.close();

		} catch (IOException e) {
			throw new RuntimeException("channel.properties未配置或配置错误");
		} 
		String chan = channelPro.getProperty("channelId");
		
		// For example gid=12 and channelId=7 give mykjjs_12_7, the root folder name used by every
		// hot-update path.
		GameUtilJni.HotDownloadName ="mykjjs_"+gameid+"_"+chan;
		
		// 获取 SharedPreferences 对象
		SharedPreferences sp = getSharedPreferences("Datadefault", MODE_PRIVATE); // 私有数据
		// 通过 get系列 方法读取值
		String readstring = sp.getString("hotdownload", "1");
		String readstringmd5 = sp.getString("hotdownloadmd5", "1");
		// The default "1" means nothing is pending; a real saved path is at least 10 characters
		// long.
		if (readstring.length() >= 10)
		{
			String zipPK = GameUtilJni.getSdcardPath() + "/" + GameUtilJni.HotDownloadName + "/assets";
			File file = new File(readstring);
			String m = FileMDFive.getFileMD5(file);
			Log.e("MD5", m);
			String ZIPMD = FileMDFive.getFileMD5(file);
			// Only a zip whose MD5 matches the saved value is unpacked into the hot-update assets
			// folder.
			if (ZIPMD.equals(readstringmd5))
			{
				
				File desDir = new File(readstring);
				try {
					unzip.unZipFile_new(desDir, zipPK);
				} catch (ZipException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}		
			}
			// The pending entry is cleared whether or not the zip was unpacked, so each saved zip
			// is tried at most once.
			SharedPreferences prefs = getSharedPreferences("Datadefault", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// 重置数据！
			editor.putString("hotdownload", "1");
			editor.putString("hotdownloadmd5", "1");
			editor.commit(); // 提交修改
			
		}
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A link that arrives while the activity is already running lands here, not in onCreate.
        YSDKApi.handleIntent(intent);
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String schemeStr = intent.getScheme();
            LogUtil.v("shareEnterGame scheme :" + schemeStr);
            if ("sxmjq".equals(schemeStr)) {
                String uriString = intent.getDataString();
                Uri uri = Uri.parse(uriString);
                LogUtil.v("shareEnterGame schemeStr uri:" + uriString);
                if (uri != null) {
                    LogUtil.v("uri =" + uri);
                    String roomId = uri.getQueryParameter("roomid");
                    LogUtil.v("roomId =" + roomId);
                    if(roomId != null)
                    {
                    	try {
                    		// Unlike a cold start, which stores the id in WebEnterRoom, a running
                    		// game receives the room id at once; a non-numeric id is only logged.
                    		GameUtilJni.WebStartRoomID(Integer.parseInt(roomId));
                    	} catch (NumberFormatException e) {
                    		LogUtil.e(e);
                    	} }
                	}
            }
        }
    }
	
}
