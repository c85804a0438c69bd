/*
 * Exposes one permission name as a constant, grouped under nested class permission.
 */
package com.example.androidnative;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "example.appmaker.game.permission.C2D_MESSAGE";
	}
}
