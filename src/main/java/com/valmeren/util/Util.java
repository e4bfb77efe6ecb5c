package com.valmeren.util;

/**
 * String helpers shared by the XML library.
 */
public class Util
{
	/**
	 * @return true when the string holds no characters other than whitespace.
	 */
	public static boolean isStringEmpty(String s)
	{
		return s.trim().length() == 0;
	}
}
