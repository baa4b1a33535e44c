/*
 * Plays raw audio resources through one shared static MediaPlayer, releasing the previous player
 * before each new one is created, so only one sound plays at a time. playAudios chains resources
 * by starting the next one from each completion callback. getPlayer followed by startPlayNow lets
 * callers set up the player before it plays, and stopPlayNow stops it without releasing it.
 */
package com.QuareTo.integrate.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

public class MediaUtil {
	private static MediaPlayer mMplayer;
	public static void startPlayAudio(final Context context, final int resourceId){
		if(mMplayer != null){
			try{
				mMplayer.stop();
			}catch(Exception e){}
			
			try{
				mMplayer.release();
			}catch(Exception e){}
		}
		
		try {
			// create returns a prepared player, so stop then prepare returns it to the prepared
			// state before start; a failure anywhere is printed and nothing plays.
			mMplayer = MediaPlayer.create(context, resourceId);	
			mMplayer.stop();
			mMplayer.prepare();
			mMplayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void playAudios(final Context context, final int...resourceId){
		if(resourceId != null && resourceId.length > 0){
			startPlayAudio(context, resourceId[0], new OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Drops the first id; once the array is empty the next call does nothing and
					// the chain ends, so ids a, b, c play as three sounds in order.
					int[] resIds = new int[resourceId.length - 1];
					System.arraycopy(resourceId, 1, resIds, 0, resIds.length);
					
					playAudios(context, resIds);
				}
			});
		}
	}
	
	public static void startPlayAudio(final Context context, final int resourceId, OnCompletionListener listener){
		if(mMplayer != null){
			try{
				mMplayer.stop();
			}catch(Exception e){}
			
			try{
				mMplayer.release();
			}catch(Exception e){}
		}
		
		try {
			mMplayer = MediaPlayer.create(context, resourceId);	
			if(listener != null){
				mMplayer.setOnCompletionListener(listener);
			}
			mMplayer.stop();
			mMplayer.prepare();
			mMplayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static MediaPlayer getPlayer(Context context, int resourceId){
		if(mMplayer != null){
			try{
				mMplayer.stop();
			}catch(Exception e){}
			
			try{
				mMplayer.release();
			}catch(Exception e){}
		}
		
		try {
			mMplayer = MediaPlayer.create(context, resourceId);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mMplayer;
	}
	
	/**
	 * Needs a player from an earlier call; if none exists the NullPointerException is caught and
	 * printed.
	 */
	public static void startPlayNow(){
		try{
			mMplayer.stop();
			mMplayer.prepare();
			mMplayer.start();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void stopPlayNow(){
		try{
			if(mMplayer != null){
				mMplayer.stop();	
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
