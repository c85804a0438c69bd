/*
 * Nests one permission-name string constant inside a non-instantiable-style final holder class.
 */
package com.example.an_social;

public final class Manifest 
{
	public static final class permission 
	{
		public static final String C2D_MESSAGE = "example.appmaker.game.permission.C2D_MESSAGE";
	}
}
