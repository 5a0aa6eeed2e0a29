package com.cyvara.android.CyvaRaObjects;

/**
 * Base of the CyvaRa model objects (DatabaseObject, AppConfig, MapPoint, ObjectLink).
 */
public abstract class CyvaRaObject {

}
