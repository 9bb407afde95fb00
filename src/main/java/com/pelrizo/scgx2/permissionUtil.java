/*
 * Holds a request code constant and a static settings flag that starts out true.
 */
package com.pelrizo.scgx2;

public class permissionUtil {
    private final int mRequestCode = 100;
    public static boolean  showSystemSetting = true;
}
