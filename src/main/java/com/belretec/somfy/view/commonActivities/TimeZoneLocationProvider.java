/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.belretec.somfy.view.commonActivities;

public class TimeZoneLocationProvider{
}
