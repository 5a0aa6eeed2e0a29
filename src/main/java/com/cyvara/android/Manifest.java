/*
 * Declares one permission name as a constant in a nested permission class.
 */
package com.cyvara.android;

public final class Manifest
{
	
	
	@SuppressWarnings("hiding")
	public static final class permission
	{
		public static final String MAPS_RECEIVE = "com.ecs.google.maps.v2.actionbarsherlock.permission.MAPS_RECEIVE";
	}
	

}
