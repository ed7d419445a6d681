/*
 * Plays a video full screen from the "url" intent extra, with a tappable skip image in the top
 * right corner. Tapping skip or reaching the end of playback both call finish, which stops
 * playback and clears the static instance.
 */
package com.alsalin.games.worldship;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.alsalin.games.worldship.google.en.R;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener{
	 public static VideoActivity instance = null;
	 
	 private VideoView view = null;
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       // Lets other code reach the running player; finish sets it back to null.
	       instance = this;
           
	        // Must come before setContentView, which runs at the end of onCreate.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
	        
	        
	       view = new VideoView(this);
	       
	       view.setOnCompletionListener(this);
	       
	       // The intent must carry extras with a "url" string, or this line throws.
	       String uri = this.getIntent().getExtras().getString("url");
	       
	       view.setVideoURI(Uri.parse(uri));
	       
	       this.getIntent().getExtras().getString("skip");
	       
	       view.start();
	       
	       RelativeLayout play = new RelativeLayout(getBaseContext());
	       RelativeLayout.LayoutParams skipparam = new RelativeLayout.LayoutParams(
	    		  RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	       skipparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	       
	       ImageView skip = new ImageView(getBaseContext());
	       skip.setImageDrawable(getResources().getDrawable(R.raw.skip_btn));
	       
	       skip.setClickable(true);
	       skip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					VideoActivity.this.finish();
				}
	       });
	       // The image is scaled to 60% and shifted 10 pixels up and left from its right-aligned
	       // spot.
	       skip.setScaleX(0.6f);
	       skip.setScaleY(0.6f);
	       skip.setX(-10.0f);
	       skip.setY(-10.0f);
	       play.addView(view);
	       play.addView(skip, skipparam);
	       
	       setContentView(play);
	       
	 }

	 public void onCompletion(MediaPlayer mp) {
	  finish();
	 }
	 /**
	  * Stops playback and drops the view before the Activity closes, so completion and skip go
	  * through the same cleanup.
	  */
	 public void finish() {
		 instance = null;
		 if (view != null) {
			 view.stopPlayback(); 
			 view.clearFocus();
			 view = null;
		 }
	  	super.finish();
	 }
	 
	 @Override
	 public void onDestroy(){
		 super.onDestroy();
         
	 }
	 
}
