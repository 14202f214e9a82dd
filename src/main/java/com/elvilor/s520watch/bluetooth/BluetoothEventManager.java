package com.elvilor.s520watch.bluetooth;

/**
 * Bluetooth events of the map page (only declared there as a field).
 */
public class BluetoothEventManager {
}
