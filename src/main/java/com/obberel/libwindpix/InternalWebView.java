/*
 * Shows a WebView with a close button in its own window, added through the WindowManager above the
 * activity, and lets callers load URLs or HTML and navigate in it. All view work runs inside
 * runOnUiThread, so the methods can be called from any thread. A non-null Web marks that the
 * window exists. CreateView builds the window and RemoveView tears it down. While no window exists
 * the load and navigation methods do nothing, except that a URL ending in .pdf is still handed to
 * an external viewer.
 */
package com.obberel.libwindpix;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class InternalWebView {
	
	Activity activity;
	Context context;
	/**
	 * FL is the window's root view and Web the page view; each CreateView replaces both, and
	 * RemoveView removes FL and sets Web to null.
	 */
	private FrameLayout FL;
	private WebView Web;
	
	protected InternalWebView(Activity activity) {
		this.activity = activity;
		this.context = activity.getApplicationContext();
	} 
	
	public void CreateView() {	    
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		// zero size means full screen
		CreateView(0, 0, 0, 0);
	}
	
    /**
     * Position and size are in pixels and apply only when both W and H are positive.
     * CreateView(10, 20, 300, 400) gives a 300 by 400 window whose top-left corner is 10 px from
     * the left and 20 px from the top. A zero or negative size keeps the window matching the
     * screen and ignores X and Y.
     */
    public void CreateView(final float X, final float Y, final float W, final float H) {
	    this.activity.runOnUiThread(new Runnable() {
	    	// This already runs on the UI thread, so runOnUiThread inside the RemoveView call
	    	// below runs its body at once rather than posting it, and the old window is gone
	    	// before FL and Web are replaced.
	    	public void run() {
	    		// An overlay this view already shows goes first, so that it can't be left behind.
	    		RemoveView();
	    		// The window type depends on the API level: a system alert below KitKat (API 19),
	    		// a toast from KitKat on.
	    		final int TYPE;
	    		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
	    		    TYPE = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
	    		} else {
	    		    TYPE = WindowManager.LayoutParams.TYPE_TOAST;
	    		}
	    		
	    		// Not focusable and not touch modal: touches outside the window's bounds pass to
	    		// the activity below, and the window itself takes no key focus.
	    		final WindowManager.LayoutParams FLP = new WindowManager.LayoutParams(
	                    WindowManager.LayoutParams.MATCH_PARENT,
	                    WindowManager.LayoutParams.MATCH_PARENT,
	                    TYPE,
	                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
	                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
	                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
	                    PixelFormat.TRANSLUCENT);
	    		
	    		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    		
	    		if(W > 0 && H > 0) {
	    			FLP.width = (int)W;
	    			FLP.height = (int)H;
	    			FLP.x = (int)X;
	    			FLP.y = (int)Y;
	    			FLP.gravity = Gravity.TOP | Gravity.LEFT;
	    		}
	    		      
	            // A FrameLayout root holds a RelativeLayout that stacks the WebView and the close
	            // button.
	            FL = new FrameLayout(activity);
	    		RelativeLayout rl = new RelativeLayout(activity);
	    		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
	        	  		RelativeLayout.LayoutParams.MATCH_PARENT,
	        			RelativeLayout.LayoutParams.MATCH_PARENT);
	            
	    		rl.setLayoutParams(rlp);
	    		
	        	FL.addView(rl);
	        	
		        // Returning true from onCheckIsTextEditor reports this view as a text editor to
		        // the input method framework.
		        Web = new WebView(activity) {
	                @Override
	                public boolean onCheckIsTextEditor() {
	                    return true;
	                }
	            };
	            
		        Web.setVisibility(android.webkit.WebView.VISIBLE);
		        Web.setFocusable(true);
		        Web.setFocusableInTouchMode(true);
		        
		        FrameLayout.LayoutParams FLLP = new FrameLayout.LayoutParams(
	        	  		RelativeLayout.LayoutParams.MATCH_PARENT,
	        			RelativeLayout.LayoutParams.MATCH_PARENT,
	        			Gravity.NO_GRAVITY);
		        
		        Web.setLayoutParams(FLLP);
		            
		        // Page console messages are reported as handled, so the WebView doesn't log them
		        // itself.
		        Web.setWebChromeClient(new WebChromeClient() {
	            	@Override
	            	public boolean onConsoleMessage(ConsoleMessage cmsg) {
	            		return true;
	            	}
	            });
		            
	            Web.setWebViewClient(new WebViewClient()
	            {
	            	@Override
	            	public boolean shouldOverrideUrlLoading(WebView view, String url)
	            	{
	            		// http, https, file and javascript URLs stay in this view, since returning
	            		// false lets the WebView load them. Any other scheme, such as mailto:,
	            		// goes to an ACTION_VIEW intent, and returning true stops the WebView from
	            		// loading it.
	            		if ((url.startsWith("http://")) || (url.startsWith("https://")) || (url.startsWith("file://")) || (url.startsWith("javascript:")))
	            		{
	            		    return false;
	            		} 
	            		else
	            		{
	            		    // Otherwise allow the OS to handle it
	            		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            		    try {
	            		        view.getContext().startActivity(intent);
	            		    } catch (ActivityNotFoundException e) {
	            		        // no app handles it: the page stays as it is
	            		        Obberel.TRACE("No app for " + url);
	            		    }
	            		    return true;
	            		}
	            	}
	            });
	            
	            final WebSettings S = Web.getSettings();
	            
	            // An initial scale of 1 percent, together with overview mode and a wide viewport,
	            // makes the page start zoomed out to fit the view's width.
	            Web.setInitialScale(1);
	            // enable JS
	            Web.getSettings().setJavaScriptEnabled(true);
	            Web.getSettings().setLoadWithOverviewMode(true);
	            Web.getSettings().setUseWideViewPort(true);
	            
	            Web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	            Web.setScrollbarFadingEnabled(false);

	            Web.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);    	            
	            
	            // These two setters exist from Jelly Bean (API 16); with both off, JavaScript in
	            // file pages can't reach other file URLs or other origins.
	            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) 
	            {
	                S.setAllowUniversalAccessFromFileURLs(false);
	                S.setAllowFileAccessFromFileURLs(false);
	            }
	                       
	            S.setRenderPriority(WebSettings.RenderPriority.HIGH);

	            // Storage goes to the app's private "databases" directory from getDir, which
	            // creates the directory if it is missing.
	            String databasePath = Web.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
	            S.setDatabaseEnabled(true);
	            S.setDomStorageEnabled(true);
	            S.setDatabasePath(databasePath);
	            
	            rl.addView(Web);
	            
	            // Sizes are in dp converted to pixels and rounded: at density 2.0 the button is 32
	            // * 2 + 0.5 = 64.5, so 64 px wide, and its text is 36.5 px.
	            final float scale = activity.getResources().getDisplayMetrics().density;
	            
	            Button button = new Button(activity);
	            button.setText("\u00d7");
	            button.setTextColor(Color.WHITE);
	            button.setBackgroundColor(Color.TRANSPARENT); 
	            button.setWidth((int)(32 * scale + 0.5f));
	            button.setMinimumWidth(0);
	            button.setShadowLayer(1,0,0, Color.BLACK);
	            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * scale + 0.5f);
	            button.setOnClickListener(new View.OnClickListener() {
	            	@Override
	            	public void onClick(View v) {
	                    RemoveView();
	            	}
	            });

	            // The button is pinned to the top right; because it is added after the WebView, it
	            // is drawn over the page.
	            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	            lp.addRule(RelativeLayout.ALIGN_TOP);
	            button.setLayoutParams(lp);
	            rl.addView(button);

	            // The window is shown only once the whole view tree is built.
	            wm.addView(FL, FLP);
	        }
	    });
	    
	    // Watch for layout changes of the activity.
	    final View activityRootView = activity.getWindow().getDecorView().getRootView();
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        public void onGlobalLayout() {
	            Rect r = new Rect();
	            activityRootView.getWindowVisibleDisplayFrame(r);
	            int windowHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
	            int keypadHeight = activityRootView.getRootView().getHeight();
	        }
	    });
	}
    
    
    //-------------------------------------------------------------------------
	// RemoveView
	//-------------------------------------------------------------------------
    public void RemoveView() {
	    // Removes the window and destroys the WebView. Setting Web to null makes isCreated false
	    // and turns the load and navigation methods into no-ops. It does nothing when no window
	    // exists; the close button and each CreateView call it.
	    this.activity.runOnUiThread(new Runnable() {
	    	public void run() {
	    		if(Web != null) {
	    			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	    			wm.removeView(FL);	  
	    			Web.destroy();
	    			Web = null;
	    		}
    		}
    	});
    }
    
    public void EnableView() {
    }
    
    public void DisableView() {
    }

    /**
     * True only while a window exists and its WebView is visible.
     */
    public Boolean isVisible() {
    	return (Web != null && Web.getVisibility() == android.webkit.WebView.VISIBLE);
    }
    
    /**
     * Reads Web on the calling thread; CreateView sets it inside a UI-thread runnable, so a call
     * made right after CreateView from another thread can still return false.
     */
    public Boolean isCreated() {
    	if(Web != null)
    		return true;
    	
    	return false;
    }
    
    //-------------------------------------------------------------------------
  	// LoadURL
  	//-------------------------------------------------------------------------
    public void LoadURL(final String Url) {
	    this.activity.runOnUiThread(new Runnable() {
	    	public void run() {
	    		// A URL ending in lower-case .pdf opens in an external app as application/pdf,
	    		// whether or not a window exists, and is not loaded in the page; setFlags replaces
	    		// any other intent flags with FLAG_ACTIVITY_CLEAR_TOP.
	    		if(Url.endsWith(".pdf")) {
	    	        Uri uri = Uri.parse(Url);
	    	        Intent intent = new Intent(Intent.ACTION_VIEW);  
	    	        intent.setDataAndType(uri, "application/pdf");
	    	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	        activity.startActivity(intent);
	    		}
	    		else if(Web != null) {
	    			Web.loadUrl(Url);
	    		}
    		}
    	});
    }
    
    //-------------------------------------------------------------------------
   	// LoadHTML
   	//-------------------------------------------------------------------------
    public void LoadHTML(final String Html) {
	    this.activity.runOnUiThread(new Runnable() {
	    	public void run() {
	    		// With a base URL the HTML is taken as it is; loadData would read # and % as URL
	    		// syntax.
	    		if(Web != null)
	    			Web.loadDataWithBaseURL(null, Html, "text/html", "UTF-8", null);
    		}
    	});
    }
    
    //-------------------------------------------------------------------------
	// Back
	//-------------------------------------------------------------------------
    public void Back() {
	    // Runs on the UI thread and does nothing while no window exists; Forward, Reload and Stop
	    // follow the same pattern.
	    this.activity.runOnUiThread(new Runnable() {
	    	public void run() {
    			if(Web != null)
    				Web.goBack();
    		}
    	});
    }
    
    //-------------------------------------------------------------------------
  	// Forward
  	//-------------------------------------------------------------------------
    public void Forward() {
	    this.activity.runOnUiThread(new Runnable() {
	    	public void run() {
    			if(Web != null)
    				Web.goForward();
    		}
    	});
    }
    
    //-------------------------------------------------------------------------
   	// Reload
   	//-------------------------------------------------------------------------
    public void Reload() {
	    this.activity.runOnUiThread(new Runnable() {
	    	public void run() {
    			if(Web != null)
    				Web.reload();
    		}
    	});
    }
    
    //-------------------------------------------------------------------------
   	// Stop
   	//-------------------------------------------------------------------------
    public void Stop() {
	    this.activity.runOnUiThread(new Runnable() {
	    	public void run() {
    			if(Web != null)
    				Web.stopLoading();
    		}
    	});
    }
}
