/*
 * Bridges a host layer to the Noah SDK. noahInit stores the credentials and GUID and builds an
 * overlay whose two layouts later hold the banner and reward views, so it has to run before any
 * banner or reward view is shown. noahConnect, also called on every onResume, starts a connection
 * whose result is handled in onConnect. Success sets _connectFlag and replays any banner request
 * made while unconnected, which is remembered in _bannerFlag. One _retryCount is shared by the
 * connect, commit and GUID failure handlers, and noahSetCookie copies the SDK's offer and banner
 * wall flags into cookies for web content.
 */
package jp.ne.obbelor.sega_noah;

import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import jp.ne.obbelor.amblib.AMBMainActivity;
import jp.noahapps.sdk.Noah;

/**
 * Implements every Noah listener interface, so this activity is also the receiver for the SDK's
 * status callbacks below.
 */
public class SegaNoahActivity extends AMBMainActivity implements
Noah.OnConnectedListener,Noah.OnCommittedListener,Noah.OnGUIDListener,Noah.OnBannerListener,Noah.OnRewardViewListener,Noah.OnReviewListener{
	private final String LOG_TAG = "amb-SegaNoahActivity";
	/**
	 * Failure handlers pre-increment the counter and retry while it is below this value, so a
	 * failing sequence runs at counts 1 and 2 and stops at 3: one first attempt plus two retries.
	 */
	private final int RETRY_MAX = 3;				//リトライ回数
	private final int LAYOUT_MATCH_PARENT  = -1;	// MATCH_PARENTと同じ。（未使用）
	private final int LAYOUT_WRAP_CONTENT  = -2;	// WRAP_CONTENTと同じ。（未使用）

	/**
	 * Shared by connect, commit and GUID handling, so a failure in one flow uses up retries for
	 * the others until some success resets it.
	 */
	private int _retryCount;						//リトライカウント
	private String _appId;
	private String _secretKey;
	private String _offerId;
	private String _guid;
	/**
	 * Set only in onConnect's success branch and never cleared here.
	 */
	private boolean _connectFlag;
	/**
	 * Marks a banner request made before connecting, so onConnect can replay it.
	 */
	private boolean _bannerFlag;
	/**
	 * Latches true once the SDK reports an offer flag after a connect, and nothing here resets it.
	 */
	private boolean _offerFlag;

	private RelativeLayout _noahLayout;
	private LinearLayout _rewardLayout;
	private LinearLayout _bannerLayout;


	//***********************************
	// 上位から呼ばれるNOAH初期化関数
	//***********************************
	public void noahInit( String appId ,String secretKey ,String offerId ,String guid_byte128 ,boolean debugMode )
	{
		_appId = appId;
		_secretKey = secretKey;
		_offerId = offerId;
		_guid = guid_byte128;

		Noah.setDebugMode( debugMode );

		//Layout作成
		_noahLayout = new RelativeLayout( this );
		// addContentView layers the overlay over the existing content, filling the parent, without
		// replacing it.
		this.addContentView( _noahLayout, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT ,RelativeLayout.LayoutParams.MATCH_PARENT ) );

		//_rewardViewLayout作成
		_rewardLayout = new LinearLayout( this );
		RelativeLayout.LayoutParams rewardLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		// Reward views sit at the top-left corner of the overlay.
		rewardLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		rewardLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		_noahLayout.addView( _rewardLayout, rewardLayoutParams );

		//_bannerLayout作成
		_bannerLayout = new LinearLayout( this );
		RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
		// The banner is centred horizontally at the top, so it can overlap the reward view.
		bannerLayoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
		bannerLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_TOP );
		_noahLayout.addView( _bannerLayout, bannerLayoutParams );
	}

	//***********************************
	// 上位から呼ばれるデバッグログ出力用
	//***********************************
	public void noahLog( String str )
	{
		if( Noah.isDebugMode() )
		{
			// The null check runs only in debug mode, and outside it nothing is logged at all.
			if( str == null ) return;
			Log.d( LOG_TAG , str );
		}
	}

	//***********************************
	// 上位から呼ばれるNOAH接続用
	//***********************************
	public void noahConnect()
	{
		// Uses the values stored by noahInit, so a call before noahInit passes nulls.
		Noah.connect( this, _appId, _secretKey, 0, _offerId );
	}

	//***********************************
	// 上位から呼ばれるバナー表示関数
	//***********************************
	public boolean noahCheckShowBanner()
	{
		// Beyond the check, an unconnected call sets _bannerFlag as a side effect, deferring the
		// banner until onConnect succeeds.
		boolean bResult = true;
		if( !_connectFlag )
		{
			bResult = false;
			_bannerFlag = true;
		}
		return bResult;
	}
	public void noahShowBanner()
	{
		if( noahCheckShowBanner() )
		{
			// Landscape selects one banner id, and every other orientation, including undefined,
			// falls to the default id.
			Noah.setBannerEffect( 400 );
			View bannerView;
			switch( getResources().getConfiguration().orientation )
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					bannerView = Noah.getBanner( 301 );
					break;
				default:
					bannerView = Noah.getBanner( 201 );
					break;
			}
			if( bannerView != null )
			{
				// If the view is already in _bannerLayout it is left alone, and otherwise the
				// layout is cleared first so it never holds more than one banner.
				if( bannerView.getParent() != _bannerLayout ){
					_bannerLayout.removeAllViews();
					_bannerLayout.addView( bannerView );
				}
			}
		}
	}
	//***********************************
	// 上位から呼ばれるバナー非表示関数
	//***********************************
	public void noahCloseBanner() {
		Noah.closeBanner();
		// Clearing the flag also cancels a banner request still waiting for a connection.
		_bannerFlag = false;
	}

	//***********************************
	// 上位から呼ばれるプロモーションウォール表示関数
	//***********************************
	public void noahShowOfferWall()
	{
		// As with banners, only landscape gets its own argument, and other orientations use the
		// default.
		switch( getResources().getConfiguration().orientation )
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				Noah.startOfferActivity( _guid, 5 );
				break;
			default:
				Noah.startOfferActivity( _guid, 4 );
				break;
		}
	}

	//***********************************
	// 上位から呼ばれるレビューダイアログ表示関数
	//***********************************
	public void noahShowReviewDialog()
	{
		Noah.showReviewDialog();
	}

	//***********************************
	// 上位から呼ばれるバナーウォール表示関数
	//***********************************
	public void noahShowBannerWall()
	{
		switch( getResources().getConfiguration().orientation )
		{
			case Configuration.ORIENTATION_LANDSCAPE:
				Noah.startBannerWallActivity( 5 );
				break;
			default:
				Noah.startBannerWallActivity( 4 );
				break;
		}
	}

	//***********************************
	// NOAHのフラグをCookieにセット
	//***********************************
	public void noahSetCookie( String url )
	{
		int offerFlag = 0;
		int bannerWallFlag = 0;
		CookieManager cookieManager = CookieManager.getInstance();
		if( Noah.getOfferFlag() ){
			offerFlag = 1;
		}
		// If the url has no host, getHost returns null and the domain attribute becomes the text
		// "null".
		String domain = Uri.parse( url ).getHost();
		StringBuilder value = new StringBuilder();
		value.append( "sn_offer_flag=" );
		value.append( offerFlag );
		value.append( "; " );
		value.append( "domain=" );
		// The host of the url passed in is the cookie domain attribute.
		value.append( domain );
		value.append( ";" );
		// For a host h with the offer flag set, the string is "sn_offer_flag=1; domain=h;".
		cookieManager.setCookie(url ,value.toString() );

		if( Noah.getBannerWallFlag() ){
			bannerWallFlag = 1;
		}
		// A fresh builder keeps the second cookie from carrying the first one's text.
		value = new StringBuilder();
		value.append( "sn_banner_wall_flag=" );
		value.append( bannerWallFlag );
		value.append( "; " );
		value.append( "domain=" );
		value.append( domain );
		value.append( ";" );
		cookieManager.setCookie(url ,value.toString() );
	}

	//**********************************
	// 非同期通信再開処理
	//**********************************
	public void noahResume()
	{
		// Calls the lifecycle method directly, so super.onResume runs again and a new connection
		// starts.
		onResume();
	}

	//**********************************
	// 非同期通信停止処理
	//**********************************
	public void noahBackGround()
	{
		onPause();
	}

	//**********************************
	// Activity処理（バックグラウンドから前面に来た場合）
	//**********************************
	@Override
	protected void onResume()
	{
		super.onResume();

		// Reconnects on every resume, including the first, which may come before noahInit has
		// stored the credentials.
		noahConnect();
	}

	//**********************************
	// Activity処理（バックグラウンドに切り替わった場合）
	//**********************************
	@Override
	protected void onPause() {
		super.onPause();
		Noah.onPause();
	}

	//-----------------------------------------------------------------
	// OnConnectedListener
	//-----------------------------------------------------------------
	@Override
	public void onConnect( int iStatus )
	{
		switch( iStatus )
		{
			case 900:
				noahLog("onConnect-Noah.STATUS_SUCCESS");

				//リトライ回数クリア
				_retryCount = 0;
				//guidセット
				Noah.setGUID( _guid );
				//接続完了フラグ
				_connectFlag = true;
				//Bannerの表示
				if( _bannerFlag ){
					// The flag is cleared before the call, and since _connectFlag is now true the
					// check passes and the banner shows instead of being deferred again.
					_bannerFlag = false;
					noahShowBanner();
				}
				//RewardViewの表示・準備
				if( Noah.getRewardNum() > 0 )
				{
					Noah.setRewardEffect( 400 );
					Noah.getRewardView( );
				}
				//新着オファーの確認
				if( Noah.hasNewOffer() ) {
					noahLog("onConnect-Noah.STATUS_SUCCESS-Noah.hasNewOffer");
					Toast.makeText( this, "新着オファーがあります", Toast.LENGTH_SHORT ).show();
				}
				//オファーフラグを保持
				if( Noah.getOfferFlag() ) {
					_offerFlag = true;
				}
				break;

			//接続失敗
			case 901:
				noahLog("onConnect-Noah.STATUS_FAILURE");
				//リトライカウント
				if( ++_retryCount < RETRY_MAX ){
					noahConnect();
				}
				else
				{
					//リトライカウントクリア
					_retryCount = 0;
				}
				break;

			default:
				noahLog("onConnect-default");
				break;
		}
	}
	//-----------------------------------------------------------------
	// OnCommittedListener
	//-----------------------------------------------------------------
	@Override
	public void onCommit( int iStatus, String actionID) {
		switch( iStatus )
		{
			case 900:
				noahLog("onCommit-Noah.STATUS_SUCCESS");
				//リトライカウントクリア
				_retryCount = 0;
				break;
			//コミット失敗
			case 901:
				noahLog("onCommit-Noah.STATUS_FAILURE");
				//リトライカウント
				if( ++_retryCount < RETRY_MAX ){
					// The retry commits with the offer id stored by noahInit.
					Noah.commit( _offerId );
				}
				else
				{
					//リトライカウントクリア
					_retryCount = 0;
				}
				break;
			//コミットオーバー
			case 600:
				noahLog("onCommit-Noah.STATUS_COMMIT_OVER");
				break;

			default:
				noahLog("onCommit-default");
				break;
		}
	}
	//-----------------------------------------------------------------
	// OnGUIDListener
	//-----------------------------------------------------------------
	@Override
	public void onGUID( int iStatus ) {
		switch( iStatus )
		{
			case 900:
				noahLog("onGUID-Noah.STATUS_SUCCESS");
				//リトライカウントクリア
				_retryCount = 0;
				break;

			//GUIDセット失敗
			case 901:
				noahLog("onGUID-Noah.STATUS_FAILURE");
				//リトライカウント
				if( ++_retryCount < RETRY_MAX ){
					Noah.setGUID( _guid );
				}
				else
				{
					//リトライカウントクリア
					_retryCount = 0;
				}
				break;

			// On an unconnected status the GUID is not retried directly: a new connect is started,
			// and its success branch sets the GUID again.
			case 800:
				noahLog("onGUID-Noah.STATUS_UNCONNECTED");
				//リトライカウントクリア
				_retryCount = 0;
				//未接続なのでConnectからやり直し
				noahConnect();
				break;

			default:
				noahLog("onGUID-default");
				break;
		}
	}
	@Override
	public void onBanner( int iStatus )
	{
		// Every banner status, success or not, cancels the pending banner request.
		_bannerFlag = false;
	}
	@Override
	public void onRewardView( int iStatus, View rewardViewObj )
	{
		switch( iStatus )
		{
			case 900:
				noahLog("onRewardView-Noah.STATUS_SUCCESS");
				if( rewardViewObj != null )
				{
					// Same rule as the banner: at most one reward view is kept in _rewardLayout.
					if( rewardViewObj.getParent() != _rewardLayout ){
						_rewardLayout.removeAllViews();
						_rewardLayout.addView( rewardViewObj );
					}
				}
				break;

			//取得失敗
			case 901:
				noahLog("onRewardView-Noah.STATUS_FAILURE");
				break;

			case 800:
				noahLog("onRewardView-Noah.STATUS_UNCONNECTED");
				break;

			default:
				break;
		}
	}
	@Override
	public void onReview( int iStatus )
	{

	}
	/**
	 * Reports the latched flag from onConnect rather than asking the SDK again.
	 */
	public boolean getOfferFlg(){ return _offerFlag; }
}
