/*
 * Turns API names into int ids and back. Each public constant calls generateApiId during class
 * initialization, which stores the name in a shared SparseArray under hashCode() + 10000. getApi
 * then maps an id back to its name. The ids depend only on String.hashCode, whose formula is fixed
 * by the Java specification, so they are identical on every run and device.
 */
package com.elvilor.s520watch.config;

import android.util.SparseArray;

/**
 * <h3>描述</h3>
 * <p>
 * 由api名称产生一个id（hashCode + 10000），并存储id与api名称的对应关系，可通过id取回api名称。
 * </p>
 */
public class Api {
    /**
     * This field must stay declared above the constants, because static fields initialize in text
     * order. A constant placed before it would call generateApiId while store is still null and
     * fail with a NullPointerException. All puts happen inside class initialization, which the JVM
     * runs once on one thread, and afterwards the map is only read.
     */
    private static final SparseArray<String> store = new SparseArray<>();
    
    /**
     * Example: "Login".hashCode() is 73596745, so its id is 73606745. Int addition wraps instead
     * of throwing, so a hash near Integer.MAX_VALUE gives a negative id.
     */
    private static int generateApiId(String api) {
        int key = api.hashCode() + 10000;
        store.put(key, api);
        return key;
    }
    
    /**
     * Returns null for any id that generateApiId did not produce, because SparseArray.get returns
     * null for absent keys. Calling it for the first time also triggers class initialization,
     * which fills the map.
     */
    public static String getApi(int apiId) {
        return store.get(apiId);
    }

    /**
     * Each id is computed from the literal given here. The exact string, spelling included, is
     * what getApi returns for this id.
     */
    public static final int Login = generateApiId("Login");
    public static final int GetDeviceDetial = generateApiId("GetDeviceDetial");
    public static final int SHX5200SetAlarmclock = generateApiId("SHX5200SetAlarmclock");
    public static final int SHX520SearchCOW =  generateApiId("SHX520SearchCOW");
    public static final int SHX520UpdateEnterCampusTime =  generateApiId("SHX520UpdateEnterCampusTime");
    public static final int SHX520UpdateLeaveCampusTime =  generateApiId("SHX520UpdateLeaveCampusTime");
    public static final int SHX520StartRecord =  generateApiId("SHX520StartRecord");
    public static final int SaveAndroidToken = generateApiId("SaveAndroidToken");
    public static final int GetDeviceList = generateApiId("GetDeviceList");
    public static final int SHX520Getalarmclock = generateApiId("SHX520Getalarmclock");
    public static final int SHX520StartStep = generateApiId("SHX520StartStep");
    public static final int GetSHX009PedometerCur = generateApiId("GetSHX009PedometerCur");
    public static final int SHX009Resetdometer = generateApiId("SHX009Resetdometer");
    public static final int GetSHX009PedometerReport = generateApiId("GetSHX009PedometerReport");
    public static final int SHX520FindDevice = generateApiId("SHX520FindDevice");
    public static final int SHX520SigleAddressQuery =  generateApiId("SHX520SigleAddressQuery");
    public static final int SHX520SetListenNo =  generateApiId("SHX520SetListenNo");
    public static final int SHX520SetInterval =  generateApiId("SHX520SetInterval");
    public static final int SHX520GetPhoneconfig = generateApiId("SHX520GetPhoneconfig");
    public static final int SHX520BluetoothControl = generateApiId("SHX520BluetoothControl");
    public static final int SHX520FireWallSetting = generateApiId("SHX520FireWallSetting");
    public static final int SHX520SetTimeZone = generateApiId("SHX520SetTimeZone");
    public static final int SHX520SetWorkMode = generateApiId("SHX520SetWorkMode");
    public static final int getPopMessage = generateApiId("getPopMessage");
    public static final int queryMessage = generateApiId("queryMessage");
    public static final int getUnReadMessage = generateApiId("getUnReadMessage");
    public static final int markMessageHasRead = generateApiId("markMessageHasRead");
    public static final int UpdateDeviceName = generateApiId("UpdateDeviceName");
    public static final int SHX520SetManyPhoneConfig = generateApiId("SHX520SetManyPhoneConfig");
    public static final int SaveOrUpdateGeography = generateApiId("SaveOrUpdateGeography");
    public static final int SearchDevice_Geography = generateApiId("SearchDevice_Geography");
    public static final int DeleteGeography = generateApiId("DeleteGeography");
    public static final int SHX520CowNotiControl = generateApiId("SHX520CowNotiControl");
    public static final int SHX520StartTemperatureTest = generateApiId("SHX520StartTemperatureTest");
    public static final int SHX520GetTemperature = generateApiId("SHX520GetTemperature");
    public static final int GetSHX520_Config = generateApiId("GetSHX520_Config");
    public static final int Search_SHX520ParentChildInteraction = generateApiId("Search_SHX520ParentChildInteraction");
    public static final int SHX520ParentChildInteraction = generateApiId("SHX520ParentChildInteraction");
    public static final int SHX520CancelParentChildInteraction = generateApiId("SHX520CancelParentChildInteraction");
    public static final int SHX520RFIDControl = generateApiId("SHX520RFIDControl");
    public static final int SHX520Factory = generateApiId("SHX520Factory");
    public static final int UpdatePassword = generateApiId("UpdatePassword");
    public static final int GetMobileDevicAndLocation = generateApiId("GetMobileDevicAndLocation");
    public static final int SHX520GetStepCount = generateApiId("SHX520GetStepCount");
    public static final int GetDeviceOnlineState = generateApiId("GetDeviceOnlineState");
}
