/*
 * Runs a portrait-only voting screen whose game flow lives in the static GameStateManager, while
 * this activity supplies sounds, animations, ads and sharing. onCreate sets the layout before
 * initApp, because initApp looks up views in that layout. onClick routes each button either to a
 * GameStateManager call or to a Sharer method. Each share button first captures share_layout into
 * share_pic through getShareImage, then passes that bitmap to Sharer. Lifecycle callbacks forward
 * to Sharer, and onDestroy releases the ad loader and both media players.
 */
package com.ixritec.votemonster;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

public class MainActivity extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Bound to the adViewLayout container in initApp; shows interstitials from showAd and
	 * onBackPressed and is destroyed in onDestroy.
	 */
	AdmobLoader admobLoader;
	private String TAG;
	/**
	 * Counts showAd calls between interstitials, cycling through 1 to 3 and back to 0.
	 */
	private int adcnt = 0;
	private String URL;
	private AlphaAnimation a_anim = null;
	private final int DELAY = 60 * 60 * 1000;
	Sharer sharer;
	/**
	 * Last captured share snapshot; if a capture throws, the previous value (possibly null) stays.
	 */
	Bitmap share_pic;
	private MediaPlayer snd_next;
	private MediaPlayer snd_vote;
	private boolean isFirst = true;
	private boolean musicEnabled = true;

	/**
	 * GameStateManager.init runs first, and the inflater is assigned before setGameState(0) is
	 * called.
	 */
	private void initApp() {
		GameStateManager.init(this);
		URL = getString(R.string.ad_url);
		TAG = getString(R.string.tag);
		sharer = new Sharer(MainActivity.this,
				getString(R.string.vk_id), getString(R.string.folder));
		admobLoader = new AdmobLoader(this, R.id.adViewLayout);
		// Fades the next-button mask from opaque to transparent every 500 ms, repeating without
		// end.
		a_anim = new AlphaAnimation(1.0f, 0.0f);
		a_anim.setDuration(500); // You can manage the time of the blink with
									// this parameter
		a_anim.setFillAfter(true);
		a_anim.setRepeatCount(Animation.INFINITE);
		findViewById(R.id.btn_next_mask).startAnimation(a_anim);
		ImageView loaderImage = (ImageView) findViewById(R.id.loader);
		// The cast requires the loader image's drawable to be an AnimationDrawable; start() begins
		// its frame loop.
		AnimationDrawable loaderAnimation = (AnimationDrawable) loaderImage
				.getDrawable();
		loaderAnimation.start();
		ImageView loaderStartImage = (ImageView) findViewById(R.id.loader_start);
		AnimationDrawable loaderStartAnimation = (AnimationDrawable) loaderStartImage
				.getDrawable();
		loaderStartAnimation.start();
		// Each player is created once, reused for every tap, and released only in onDestroy.
		snd_next = MediaPlayer.create(this, R.raw.next);
		snd_vote = MediaPlayer.create(this, R.raw.vote);
		GameStateManager.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GameStateManager.setGameState(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);
		// Must follow setContentView, otherwise the findViewById calls in initApp return null.
		initApp();
	}

	/**
	 * Only every fourth call shows an interstitial: three calls bring adcnt to 3, the fourth makes
	 * it 4, and since 4 % 4 == 0 it resets to 0 and shows the ad.
	 */
	public void showAd() {
		adcnt++;
		if (adcnt % 4 == 0) {
			adcnt = 0;
			admobLoader.showInterstitial();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.variant_1:
			GameStateManager.answer(1);
			if (musicEnabled){
				// A tap while the sound is still playing stays silent; otherwise seekTo(0) rewinds
				// it so each vote replays from the start.
				if (!snd_vote.isPlaying()) {
					snd_vote.seekTo(0);
					snd_vote.start();
				}
			}
			break;
		case R.id.variant_2:
			if (musicEnabled){
				if (!snd_vote.isPlaying()) {
					snd_vote.seekTo(0);
					snd_vote.start();
				}
			}
			GameStateManager.answer(2);
			break;
		case R.id.btn_rating:
			// Opening the rating counts toward the every-fourth-call interstitial.
			showAd();
			GameStateManager.setGameState(3);
			break;
		case R.id.btn_vk_share:
			// Capture must come first so that share_pic holds the current layout before Sharer
			// reads it.
			getShareImage();
			sharer.shareVk(this.getString(R.string.share_title),
					this.getString(R.string.share_text),
					this.getString(R.string.hash), this.getString(R.string.vk_url), share_pic);
			break;
		case R.id.btn_twitter_share:
			getShareImage();
			sharer.shareTwitter(
					this.getString(R.string.share_title),
					this.getString(R.string.share_text),
					this.getString(R.string.hash),
					this.getString(R.string.tw_url), share_pic);
			break;
		case R.id.btn_instagram_share:
			getShareImage();
			sharer.shareInstagram(
					this.getString(R.string.share_title),
					this.getString(R.string.share_text),
					this.getString(R.string.hash), this.getString(R.string.in_url),
					share_pic);
			break;
		case R.id.btn_other_share:
			getShareImage();
			sharer.shareImage(
					this.getString(R.string.share_title),
					this.getString(R.string.share_text),
					this.getString(R.string.hash), this.getString(R.string.def_url), share_pic);
			break;
		case R.id.btn_back:
			GameStateManager.setGameState(1);
			break;
		case R.id.btn_next:
			if (musicEnabled){
				if (!snd_next.isPlaying()) {
					snd_next.seekTo(0);
					snd_next.start();
				}
			}
			GameStateManager.showNext();
			break;
		// Hides the rating overlay directly instead of changing the game state.
		case R.id.btn_back2:			
			showAd();
			findViewById(R.id.rating_screen).setVisibility(View.INVISIBLE);
			break;
		case R.id.btn_start:
			if (musicEnabled){
				if (!snd_next.isPlaying()) {
					snd_next.seekTo(0);
					snd_next.start();
				}
			}
				GameStateManager.setGameState(2);
			break;
		case R.id.btn_more_games:
			// Tries the Play Store app first; if no activity handles the market scheme, the web
			// search opens instead.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://search?q=pub:ExampleStudio")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio")));
			}
			break;
		}
	}
	
	/**
	 * Shows share_bg so the snapshot includes it, copies the drawing cache into a new bitmap that
	 * outlives disabling the cache, then hides share_bg again; a null share_pic makes the Sharer
	 * methods that take a bitmap do nothing.
	 */
	private void getShareImage() {
		findViewById(R.id.share_bg).setVisibility(View.VISIBLE);
		try {
			findViewById(R.id.share_layout).setDrawingCacheEnabled(true);
			share_pic = Bitmap.createBitmap(findViewById(R.id.share_layout).getDrawingCache());
			findViewById(R.id.share_layout).setDrawingCacheEnabled(false);
		} catch (Exception ignored) {			
		}
		findViewById(R.id.share_bg).setVisibility(View.INVISIBLE);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on any view registered with this listener, so those touches go no
		// further.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		// Swallows the menu key; all other keys take the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, e);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The interstitial is requested after the default back handling has run.
		admobLoader.showInterstitial();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (sharer != null) {
			sharer.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (sharer != null) {
			sharer.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sharer != null) {
			sharer.onDestroy();
		}
		admobLoader.destroy();
		// The players cannot be used after release; they are created again only if initApp runs
		// again.
		snd_next.release();
		snd_vote.release();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (sharer != null) {
			// Forwards results so that the VK login flow can complete inside Sharer.
			sharer.onActivityResult(requestCode, resultCode, data);
		}
		
	}
}
