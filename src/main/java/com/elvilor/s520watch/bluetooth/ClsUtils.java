package com.elvilor.s520watch.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Calls BluetoothDevice's bonding methods by reflection.
 */
public class ClsUtils {

	/** Starts pairing with the device. */
	public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
	}

	/** Cancels a pairing in progress. */
	public static boolean cancelBondProcess(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
		return (Boolean) btClass.getMethod("cancelBondProcess").invoke(btDevice);
	}
}
