package com.elvilor.s520watch.entity;

/**
 * A page of the account's watches (answer of GetDeviceList).
 */
public class MobileDevicAndLocationSet extends EasyUIDataGrid<MobileDevicAndLocation> {
}
