/*
 * Main activity that loads the native "app" library, starts tracking and the feedback helper on
 * create, and exposes static entry points that drive the inherited ad SDK through the latest
 * instance. Most entry points post their call with runOnUiThread so any thread may call them;
 * setBackGround, setResume and getOfferFlag run on the caller's thread. When onCommit reports 900
 * or onBanner reports 902, a one-shot timer thread waits for the native side to supply a
 * tab-separated user agent and URL, then posts a category event to that URL.
 */
package jp.ne.obbelor.googleplay_heaven;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.ne.obbelor.feedback.Feedback;
import jp.ne.obbelor.framework.helper.AFUtil;
import jp.ne.obbelor.framework.notification.AFStatusNotification;
import jp.ne.obbelor.sega_noah.SegaNoahActivity;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class MainActivity extends SegaNoahActivity {
    private Feedback _feedback;
	private AFStatusNotification _statusNotification;
	static final boolean SEGA_NOAH_DEBUG = false;
    
	static {
		// Runs once when the class loads, so the library is in place before nativeGetDataForNoah
		// can be called; debug logging is switched off here.
		System.loadLibrary("app");
		AFUtil.setDebugMode(false);
	}

	/**
	 * Set in onCreate and read by every static method, so none of them may run before the first
	 * onCreate; a newer instance replaces the old one.
	 */
	private static SegaNoahActivity _activity;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        _activity = this;
        _statusNotification = new AFStatusNotification(_activity);
        _feedback = new Feedback(this);
                
        PartyTrack.start(getApplicationContext());
    }
    
	@Override
	protected void onDestroy() {
		_statusNotification.terminate();
		
		super.onDestroy();
	}

	/**
	 * Initialises the inherited SDK with the given user id on the UI thread, passing
	 * SEGA_NOAH_DEBUG as its debug switch.
	 */
	public static void setStartUp(final String guid){
		System.out.println("===DEBUG_NOAH===");
		Runnable nRunnable = new Runnable() {
			public void run() {
			_activity.noahInit("YOUR_NOAH_APP_ID",
					"YOUR_NOAH_SECRET_KEY", "YOUR_NOAH_OFFER_ID",
					guid, SEGA_NOAH_DEBUG);
				}
		};

		_activity.runOnUiThread(nRunnable);
	}
	
	public static void setConnect() {
		
		Runnable nRunnable = new Runnable() {
			public void run() {
			_activity.noahConnect();
				}
			};
		_activity.runOnUiThread(nRunnable);
	}
	
	public static void setBackGround() {
		_activity.noahBackGround();
	}
	
	public static void setResume() {
		_activity.noahResume();
	}
	
	public static void closeBanner() {
		
		Runnable nRunnable = new Runnable() {
			public void run() {
			_activity.noahCloseBanner();
				}
			};
		_activity.runOnUiThread(nRunnable);
	}
	
	public static void showBanner() {
		Runnable nRunnable = new Runnable() {
			public void run() {
			_activity.noahShowBanner();
				}
			};
		_activity.runOnUiThread(nRunnable);
		
	}
	
	public static void showOffer() {

		Runnable nRunnable = new Runnable() {
			public void run() {
			_activity.noahShowOfferWall();
				}
			};
		_activity.runOnUiThread(nRunnable);
	}
	
	@Override
	public void onCommit(int result, String msg) {
		super.onCommit(result, msg);
		if (result == 900) {
			// A non-daemon timer whose single task runs after 1000 ms and cancels the timer when
			// done, so its thread ends after one post.
			Timer timer = new Timer(false);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					String data;
					// Polls the native side every millisecond until it gives a non-empty string;
					// the task stays here for as long as that takes.
					while (true) {
						data = nativeGetDataForNoah();
						if (!TextUtils.isEmpty(data))
							break;
						try {
							Thread.sleep(1);
						} catch (Exception e) {
						}
					}
					// The data must contain a tab: the part before the first tab becomes the
					// User-Agent and the part after it the POST URL, e.g. "UA\tU" posts to U with
					// agent UA.
					String[] datas = data.split("\t");
					String ua = datas[0];
					String url = datas[1];
					ArrayList<NameValuePair> postParamList = new ArrayList<NameValuePair>();
					postParamList.add(new BasicNameValuePair("category",
							"CATEGORY_INSTALL_COMMIT"));
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						HttpPost post = new HttpPost(url);
						post.addHeader("User-Agent", ua);
						post.setEntity(new UrlEncodedFormEntity(postParamList,
								HTTP.UTF_8));
						// The response is neither read nor checked and any exception is dropped,
						// so the event post is best effort.
						client.execute(post);
					} catch (Exception e) {
						
					}
					client.getConnectionManager().shutdown();
					timer.cancel();
				}
			}, 1000);
		}
	}
	
	@Override
	public void onBanner(int result) {
		super.onBanner(result);
		// Same flow as onCommit, sending CATEGORY_BANNER_TOUCH instead.
		if (result == 902) {
			Timer timer = new Timer(false);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					String data;
					while (true) {
						data = nativeGetDataForNoah();
						if (!TextUtils.isEmpty(data))
							break;
						try {
							Thread.sleep(1);
						} catch (Exception e) {
						}
					}
					String[] datas = data.split("\t");
					String ua = datas[0];
					String url = datas[1];
					ArrayList<NameValuePair> postParamList = new ArrayList<NameValuePair>();
					postParamList.add(new BasicNameValuePair("category",
							"CATEGORY_BANNER_TOUCH"));
					DefaultHttpClient client = new DefaultHttpClient();
					try {
						HttpPost post = new HttpPost(url);
						post.addHeader("User-Agent", ua);
						post.setEntity(new UrlEncodedFormEntity(postParamList,
								HTTP.UTF_8));
						client.execute(post);
					} catch (Exception e) {
					}
					client.getConnectionManager().shutdown();
					timer.cancel();
				}
			}, 1000);
		}
	}

	public static boolean getOfferFlag() {
		return _activity.getOfferFlg();
	}

	/**
	 * Implemented in the library loaded by the static block; a null or empty result makes the
	 * timer tasks keep polling.
	 */
	private native String nativeGetDataForNoah();
}
