/*
 * Pairs one of the four TURFTYPE codes with an untyped payload object; the constructor stores both
 * unchanged.
 */
package com.zalravia.hutu.Data;

public class TaurenTurfData {
	public final static int TURFTYPE_PUBLISHPIC	  = 0;
	public final static int TURFTYPE_FAVORITEPIC  = 1;
	public final static int TURFTYPE_FAVORITETOPIC  = 2;
	public final static int TURFTYPE_USERS  = 3;
	public int turfType;
	public Object turfData;
	
	public TaurenTurfData(int type, Object data) {
		turfType = type;
		turfData = data;
	}
	
}
