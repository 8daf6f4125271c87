/*
 * Works out which screen sides face up and right. onSensorChanged keeps the latest
 * orientation-sensor angles. updateOrientation turns the display rotation (Froyo and later) or, on
 * older versions, the stored angles into a vertical and a horizontal Side, which the two getters
 * return. Both sides stay UNKNOWN until updateOrientation runs.
 */
package com.privono.lib.viewer;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class PhotoSensor implements SensorEventListener 
{
	public enum Side
	{
		TOP,
		BOTTOM,
		LEFT,
		RIGHT,
		UNKNOWN
	};
	
	/**
	 * UNKNOWN, null, or any value without a case, gives "Unknown".
	 */
	public static String sideName(Side side)
	{
		if (side == null) return "Unknown";
		switch(side) 
		{
		    case TOP:
		    	return "Top";
		    	
		    case BOTTOM:
		    	return "Bottom";
		    	
		    case LEFT:
		    	return "Left";
		    	
		    case RIGHT:
		    	return "Right";
		}
		
		return "Unknown";
	}
	
	/* -- -- --  Constructor -- -- -- */
	
	public PhotoSensor() 
	{
		this.axisX = 0;
		this.axisY = 0;
		this.axisZ = 0;
		
		this.verticalSide = Side.UNKNOWN;
		this.horizontalSide = Side.UNKNOWN;   
	}
	
	/* -- -- --  Implement SensorEventListener Interface -- -- -- */
	
	public synchronized void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}
	
	/**
	 * Only orientation-sensor events are stored; other sensor types are ignored. X is stored but
	 * updateOrientation reads only Y and Z.
	 */
	public synchronized void onSensorChanged(SensorEvent event) 
	{
	    switch(event.sensor.getType())
		{
			case Sensor.TYPE_ORIENTATION:
				this.axisX = event.values[SensorManager.DATA_X];
				this.axisY = event.values[SensorManager.DATA_Y];
				this.axisZ = event.values[SensorManager.DATA_Z];
				break;
		}
	}
	
	/**
	 * Synchronized with onSensorChanged, so the angles cannot change while they are being read
	 * here.
	 */
	public synchronized void updateOrientation(android.content.Context context) 
	{
		if(com.privono.lib.util.PhotoSettings.getSdkVersion() >= android.os.Build.VERSION_CODES.FROYO)
		{
			android.view.WindowManager windowManager = 
				(android.view.WindowManager)context.getSystemService(android.content.Context.WINDOW_SERVICE);
			
			// For example, ROTATION_90 gives TOP and RIGHT. ROTATION_0 and any unlisted value fall
			// to the default of TOP and LEFT.
			switch(windowManager.getDefaultDisplay().getRotation())
			{
			    case android.view.Surface.ROTATION_90:
			    	this.verticalSide = Side.TOP;
			    	this.horizontalSide = Side.RIGHT;
					break;
				
					case android.view.Surface.ROTATION_180:
						this.verticalSide = Side.BOTTOM;
						this.horizontalSide = Side.RIGHT;
						break;
					
					case android.view.Surface.ROTATION_270:
						this.verticalSide = Side.BOTTOM;
						this.horizontalSide = Side.LEFT;
						break;
					
					default:
						this.verticalSide = Side.TOP;
						this.horizontalSide = Side.LEFT;
			}
		}
		else
		{
			// A pitch in (-180, 0] gives TOP and one in (0, 180) gives BOTTOM; -30 gives TOP. A
			// value outside both ranges, such as exactly 180, leaves the previous side unchanged.
			if(this.axisY <= 0 && this.axisY > -180) 
			{
				this.verticalSide = Side.TOP;
			}
			else if(this.axisY > 0 && this.axisY < 180) 
			{
				this.verticalSide = Side.BOTTOM;
			}
			
			// A roll of zero or more gives RIGHT and a negative roll gives LEFT. NaN matches
			// neither test and keeps the old side.
			if(this.axisZ >= 0) 
			{
				this.horizontalSide = Side.RIGHT;
			}
			else if(this.axisZ < 0) 
			{
				this.horizontalSide = Side.LEFT;
			}
		}
	}
	
	private volatile float axisX = 0;
	
	private volatile float axisY = 0;
	
	private volatile float axisZ = 0;
	
	private volatile Side verticalSide = Side.UNKNOWN;  // side facing up
	
	private volatile Side horizontalSide = Side.UNKNOWN; // side facing right
	
	public Side getVerticalSide() { return this.verticalSide; }
	
	public Side getHorizontalSide() { return this.horizontalSide; }
}
