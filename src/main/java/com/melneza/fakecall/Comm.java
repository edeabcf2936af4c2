/*
 * Keys, and the SharedPreferences file name, under which MainActivity stores the fake caller's
 * details.
 */
package com.melneza.fakecall;

public class Comm {
    public static final String NUMBER_DATA = "number";
    public static final String NAME_DATA = "name";
    public static final String PHOTO_DATA = "photo";
    public static final String DB_NAME_DATA = "save_db";
}
