/*
 * Holds the fully qualified name of this app's custom message permission.
 */
package com.fenrinix.autorescue.driver;

public final class Manifest {

	public static final class permission {
		public static final String JPUSH_MESSAGE = "com.fenrinix.autorescue.driver.permission.JPUSH_MESSAGE";
	}

}
