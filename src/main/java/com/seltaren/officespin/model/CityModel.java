/*
 * Serializable holder for one city's text details, continent number, default-package flag, icon,
 * map position and offset, and its Move array, all kept in public fields that the get/set pairs
 * simply wrap. createCopy overwrites an existing instance from another so that the two never share
 * a position Point. The constants name the XML property-list elements (dict, string, integer,
 * real, key) and the dict keys that match these fields.
 */
package com.seltaren.officespin.model;

import java.io.Serializable;

/**
 * Holds details of a city plus information about the moves associated with that city.
 */
public class CityModel implements Serializable {

	public CityModel() {

	}

	public void setId(String val) {
		this.id = val;
	}

	public String getId() {
		return this.id;
	}

	public void setName(String val) {
		this.name = val;
	}

	public String getName() {
		return this.name;
	}

	public void setDescription(String val) {
		this.description = val;
	}

	public String getDescription() {
		return this.description;
	}

	public void setCountryCode(String val) {
		this.countryCode = val;
	}

	public String getCountryCode() {
		return this.countryCode;
	}

	public void setCountry(String val) {
		this.country = val;
	}

	public String getCountry() {
		return this.country;
	}
	
	public void setContinent(int val) {
		this.continent = val;
	}

	public int getContinent() {
		return this.continent;
	}	

	public void setLandmark(String val) {
		this.landmark = val;
	}

	/**
	 * Returns landmark even though the getter's capitalisation differs from the setter's.
	 */
	public String getLandMark() {
		return this.landmark;
	}

	public void setOffset(Point val) {
		this.offset = val;
	}
	
	public Point getOffset() {
		return this.offset;
	}
	
	public void setPosition(Point val) {
		this.position = val;
	}
	
	public Point getPosition() {
		return this.position;
	}
	
	public void setInDefaultPackage(boolean val) {
		this.inDefaultPackage = val;
	}
	
	public boolean getInDefaultPackage() { 
		return this.inDefaultPackage;
	}

	public void setMoves(Move[] val) {
		this.moves = val;
	}

	public Move[] getMoves() {
		return this.moves;
	}
	
	public void setIcon(String val) {
		this.icon = val;
	}

	public String getIcon() {
		return this.icon;
	}

	/**
	 * Copies the values of <param>item</param> into this object; only the position is duplicated
	 * @param item - cityModel object to be copied
	 */
	public void createCopy(CityModel item) {
		// Strings, numbers and flags are copied by value, but offset and the moves array become
		// shared references, so editing one instance's Move entries also changes the other's.
		this.continent = item.continent;
		this.country = item.country;
		this.countryCode = item.countryCode;
		this.description = item.description;
		this.icon = item.icon;
		this.id = item.id;
		this.inDefaultPackage = item.inDefaultPackage;
		this.landmark = item.landmark;
		this.offset = item.offset;
		this.moves = item.moves;
		this.name = item.name;

		// item.position must be non-null; otherwise the NullPointerException is thrown after every
		// other field has already been overwritten, leaving this object half copied.
		this.position = new Point();
		this.position.x = item.position.x;
		this.position.y = item.position.y;
	}

	/**
	 * These fields are public, so callers may bypass the accessors; both routes read and write the
	 * same storage.
	 */
	public String id;
	public String name, description;
	public String countryCode, country;
	public int continent;	
	public String landmark;
	public boolean inDefaultPackage; 
	private static final long serialVersionUID = 1L;
	public Point position, offset;
	public Move[] moves;
	public String icon;
	
	private final static String ns = null;
	/**
	 * Element names of an XML property list, where a dict holds key elements, each followed by a
	 * string, integer or real value.
	 */
	public static final String START_TAG 	= "dict";
	public static final String TAG_STRING 	= "string";
	public static final String TAG_INT 		= "integer";
	public static final String TAG_FLOAT 	= "real";
	public static final String TAG_KEY 		= "key";

	/**
	 * Dict key strings; each one matches the name of the public field it corresponds to.
	 */
	public static final String KEY_ID 			= "id";
	public static final String KEY_NAME 		= "name";
	public static final String KEY_DESCRIPTION 	= "description";
	public static final String KEY_COUNTRY_CODE = "countryCode";
	public static final String KEY_CONTINENT 	= "continent";
	public static final String KEY_COUNTRY 		= "country";
	public static final String KEY_LANDMARK 	= "landmark";
	public static final String KEY_POSITION 	= "position";
	public static final String KEY_OFFSET 		= "offset";
	public static final String KEY_IN_DEfAULT_PACKAGE 	= "inDefaultPackage";
	public static final String KEY_MOVES 		= "moves";

	public static final String TAG_MOVES 		= "moves";

	private static final int MAX_LOOP_COUNT = 20;
}
