/*
 * Tracks one sighted beacon: its address, name, signal strength (RSSI), transmit power, sighting
 * time and age in seconds. An Android CountDownTimer raises the age once per second, and when it
 * finishes it marks the beacon expired. Each new sighting should call restartCountDownTimer, which
 * stores the new RSSI, resets the age and timestamp, and restarts the countdown. getDistance
 * estimates range from the ratio of RSSI to transmit power.
 */
package com.bravomex.o3control;

import android.os.CountDownTimer;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BeaconData {
	
	 public static final String TAG =BeaconData.class.getSimpleName();
	 private String mMACAddress;
	 private int mRSSI;
	 private int mAge;
	 private int mTxPower;
	 private boolean bExpired;
	 private String mDeviceName;
	 private String mTimeStamp;
	 
	 private CountDownTimer mCountDownTimer;
	 static final long COUNT_DOWN_INTERVAL = 1000;
	 /**
	  * 120 ticks of 1000 ms each, so the age counts up from 0 toward 120 seconds before the beacon
	  * expires.
	  */
	 static final long COUNT_DOWN_PERIOD = 120 * COUNT_DOWN_INTERVAL;
	 public BeaconData (String MACAddress,String deviceName, int rssi,int txPower)
	 {
		 mMACAddress = MACAddress;
		 mDeviceName = deviceName;
		 mRSSI = rssi;
		 bExpired = false;
		 mAge = 0;
		 mTxPower = txPower;
		 mCountDownTimer = new CountDownTimer(COUNT_DOWN_PERIOD, COUNT_DOWN_INTERVAL) {

		    @Override
		    public void onTick(long millisUntilFinished) {
			    	
		    	if (millisUntilFinished > 0)
		    	{
		    		// For example, millisUntilFinished = 95000 gives (120000 - 95000) / 1000 = 25
		    		// seconds.
		    		mAge = (int)((COUNT_DOWN_PERIOD-millisUntilFinished)/COUNT_DOWN_INTERVAL);
		    	}
		    	else
		    	{
		    		//force it out of range
		    		mAge = (int)(COUNT_DOWN_PERIOD/COUNT_DOWN_INTERVAL);
		    	}
			    	
		    }

		    @Override
		    public void onFinish() {
		    	 bExpired = true;
		    	 new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
		    }
		};
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String timeStamp = sdf.format(now); 
		// The timer starts here. The no-argument constructor builds its timer without starting it,
		// so that beacon neither ages nor expires until restartCountDownTimer runs.
		mCountDownTimer.start();
		mTimeStamp = timeStamp;
		
	 }
	 
	 
	
	 public BeaconData()
	 {
		 mMACAddress = new String();
		 mDeviceName = new String();
		 mRSSI = 0;
		 bExpired = false;
		 mAge =0;
		 mTxPower = 0;
		 mCountDownTimer = new CountDownTimer(COUNT_DOWN_PERIOD, COUNT_DOWN_INTERVAL) {

		    @Override
		    public void onTick(long millisUntilFinished) {
		    	 mAge = (int)((COUNT_DOWN_PERIOD-millisUntilFinished)/COUNT_DOWN_INTERVAL);
			    	
		    }

		    @Override
		    public void onFinish() {
		    	 bExpired = true;
		    }
		};
		Date now = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String timeStamp = sdf.format(now); 
		mTimeStamp = timeStamp;
		
	 }
	 
	 public boolean hasBeaconExpired()
	 {
		 return bExpired;
	 }
	 
	 public String getMAC()
	 {
		 return mMACAddress;
	 }
	 public String getTimeStamp()
	 {
		 return mTimeStamp;
	 }
	 
	 public int getRSSI()
	 {
		 return mRSSI;
	 }
	 
	 public int getTxPower()
	 {
		 return mTxPower;
	 }
	 
	 public void setTxPower(int txPwr)
	 {
		 mTxPower = txPwr;
	 }
	 
	 public String getRSSIinString()
	 {
		 return Integer.toString(mRSSI);
	 }
	 public String getDeviceName()
	 {
		 return mDeviceName;
	 }
	 
	 public void setDeviceName(String name)
	 {
		  mDeviceName = name;
	 }
	 public int getAge()
	 {
		 return mAge;
	 }
	 
	 public void restartCountDownTimer(int rssi)
	 {
		 // The countdown is cancelled before it restarts, so only one countdown runs at a time.
		 // Otherwise the old countdown's onFinish could mark the refreshed beacon expired.
		 mCountDownTimer.cancel();
		 bExpired = false;
		 mRSSI = rssi;
		 mAge = 0;
		 Date now = Calendar.getInstance().getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			String timeStamp = sdf.format(now); 
			mTimeStamp = timeStamp;	 
		 mCountDownTimer.start();
	 }
	 public boolean isBeaconExpired()
	 {
		 return bExpired;
	 }
	 
	 public double getDistance()
	 {
		 // Passes the stored txPower and RSSI to calculateAccuracy, so the result is 0.0 while
		 // either value is zero.
		 return calculateAccuracy(mTxPower,mRSSI);
	 }
		/*
		 * Calculate the distance from the phone to the Beacon
		 */
		private double calculateAccuracy(int txPower, double rssi) {
		    // A zero value on either side means no reading, and 0.0 is used as the "unknown
		    // distance" answer.
		    if (rssi ==0 || txPower ==0) {
		        return 0.0; // if we cannot determine accuracy, return 0.
		    }
		 
		    double distance = 0;
		    // The ratio of RSSI to txPower sets the curve. For example, RSSI -50 with txPower -59
		    // gives a ratio of about 0.85, and 0.85^10 is about 0.19. RSSI -70 with txPower -59
		    // gives a ratio of about 1.19, and 0.89976 * 1.19^7.7095 + 0.111 is about 3.5.
		    double ratio = rssi*1.0/txPower;
		    if (ratio < 1.0) {
		        distance = Math.pow(ratio,10);
		    }
		    else {
		        distance = (0.89976)*Math.pow(ratio,7.7095) + 0.111;
		    }   
		    return distance;
		}
}
