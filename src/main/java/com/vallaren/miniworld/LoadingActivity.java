/*
 * Splash screen that fades the loading image from 0.2 to full opacity over 3 seconds. When the
 * fade starts, a background thread trims the web image cache. When it ends, MainActivity is
 * started and this screen finishes, so Back does not return to it.
 */
package com.vallaren.miniworld;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.vallaren.util.Utils;

public class LoadingActivity extends Activity {
	
	// UI
	private ImageView imageView ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		imageView = (ImageView) findViewById(R.id.loading_bg);
		imageView.setAnimation(setBackgroundAnim());
	}
	
	
	public Animation setBackgroundAnim(){
		Animation anim = new AlphaAnimation(0.2F, 1F);
		anim.setDuration(3000);
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						double cacheSize = Utils.getCacheSize(getCacheDir().getAbsolutePath()+"/web_image_cache/");
						// Above 15 (in Utils.getCacheSize units), the fraction passed on is the
						// share above that limit; for example, 20 gives (20-15)/20 = 0.25.
						if(cacheSize > 15)
							Utils.clearPartOfCache(getCacheDir().getAbsolutePath()+"/web_image_cache/", 
									(cacheSize - 15)/cacheSize);
					}
				}).start();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Intent intent = new Intent();
				intent.setClass(LoadingActivity.this,MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		return anim ;
	}
}
