/*
 * Holds one permission-name constant, the same string as the other three packages' Manifest.
 */
package com.example.an_googleplay;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "example.appmaker.game.permission.C2D_MESSAGE";
	}
}
