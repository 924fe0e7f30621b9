/*
 * Pauses and resumes myService's player around phone calls. An idle state clears onCall and
 * restarts the player if wasPlaying is set and the player exists. Any other state sets onCall and
 * pauses playback.
 */
package com.welberel.justwalking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class IncomingCallReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

	    // Any exception, such as myService.singleton not being set, is printed and dropped so the
	    // broadcast returns normally.
	    try {
	    	
	    	String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
	    	
	    	if (stateStr == null)
	    		return;
	    		    	
	        if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
	        	//call ended
	    		myService.singleton.onCall = false;
	    		
	    		if (myService.singleton.mp != null && myService.singleton.wasPlaying) {
	    			myService.singleton.mp.start();
	    		}
	    		
	        } else {
	        	//call started
	        	myService.singleton.onCall = true;
	        	
	        	if (myService.singleton.isPlaying())
	        		myService.singleton.mp.pause();
	        }
	    } catch (Exception e) {
	            e.printStackTrace();
	    }
	}
}
