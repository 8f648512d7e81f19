/*
 * Keeps two per-application name-to-value maps, one of Doubles and one of Strings, in the current
 * application's user storage. The storage keys are built from this class's name. Every public call
 * finds the application again with ObApplication.findApp and fetches its map, creating and storing
 * an empty one on first use. When no application is found, each call works on a new map that is
 * then dropped, so sets are lost and gets return null.
 */
package com.renvabex.webclient.ctrl;

import GarriLia.ObFunction.ObApplication;

import java.util.HashMap;
import java.util.Map;

public class WebStaticInfo {

	/**
	 * The class name plus a suffix keeps these keys apart from other entries in the same user
	 * storage.
	 */
	private static String s_UsrStg_hmnumeric = WebStaticInfo.class.getName() + "#hmnumeric";
	private static String s_UsrStg_hmcharacter = WebStaticInfo.class.getName() + "#hmcharacter";

	private static HashMap<String,Double> getNumericMap(ObApplication a_app) {
		if (a_app == null)
			return new HashMap<String,Double>();
		HashMap<String,Double> hm =
				(HashMap<String,Double>)a_app.getFromUserStorage(s_UsrStg_hmnumeric);
		if (hm == null)
		{
			hm = new HashMap<String,Double>();
			// Stored before returning so later reads and writes in this application share this
			// same map.
			a_app.setToUserStorage(s_UsrStg_hmnumeric, hm);
		}
		return hm;
	}

	private static HashMap<String,String> getCharacterMap(ObApplication a_app) {
		if (a_app == null)
			return new HashMap<String,String>();
		// Same lookup-or-create steps as the numeric map, under the character key.
		HashMap<String,String> hm =
				(HashMap<String,String>)a_app.getFromUserStorage(s_UsrStg_hmcharacter);
		if (hm == null)
		{
			hm = new HashMap<String,String>();
			a_app.setToUserStorage(s_UsrStg_hmcharacter, hm);
		}
		return hm;
	}

	private static HashMap<String, Double> getNumericMap() {
		return getNumericMap(ObApplication.findApp());
	}

	private static HashMap<String, String> getCharacterMap() {
		return getCharacterMap(ObApplication.findApp());
	}

	/**
	 * Null when the name was never set or no application is found.
	 */
	public static Double getNumericValue(String a_name) {
		return getNumericMap().get(a_name);
	}

	public static String getCharacterValue(String a_name) {
		return getCharacterMap().get(a_name);
	}

	public static void setNumericValue(String a_name, Double a_value) {
		getNumericMap().put(a_name, a_value);
	}

	public static void setCharacterValue(String a_name, String a_value) {
		getCharacterMap().put(a_name, a_value);
	}

	public static void displayNumericValues() {
		// Prints each entry as "name: value" in HashMap iteration order, then a blank line.
		for (final Map.Entry<String, Double> entry : getNumericMap().entrySet()) {
			System.out.println(entry.getKey() + ": " + entry.getValue());
		}
		System.out.println();
	}

	public static void displayCharacterValues() {
		for (final Map.Entry<String, String> entry : getCharacterMap().entrySet()) {
			System.out.println(entry.getKey() + ": " + entry.getValue());
		}
		System.out.println();
	}
}
