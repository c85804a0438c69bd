/*
 * Exposes one permission name as a compile-time constant, nested under class permission.
 */
package com.example.an_billing;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "example.appmaker.game.permission.C2D_MESSAGE";
	}
}
