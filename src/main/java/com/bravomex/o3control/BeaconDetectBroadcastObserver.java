/*
 * Notifies observers with a BeaconData; setChanged must come first, because notifyObservers does
 * nothing unless the Observable is marked changed.
 */
package com.bravomex.o3control;

import java.util.Observable;

public class BeaconDetectBroadcastObserver extends Observable
{
	public static final String TAG =BeaconDetectBroadcastObserver.class.getSimpleName();

	public void triggerObservers(BeaconData beaconData)
	{
		setChanged();
		notifyObservers(beaconData);
	}
}
