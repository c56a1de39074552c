/*
 * Holds one custom permission name as a string constant, grouped under a nested class.
 */
package com.bravivik.blogspot.battlestarclock;

public final class Manifest
{
	public static final class permission
	{
		/**
		 * The value is the package name followed by ".permission.C2D_MESSAGE".
		 */
		public static final String C2D_MESSAGE = "com.bravivik.blogspot.battlestarclock.permission.C2D_MESSAGE";
	}

}
