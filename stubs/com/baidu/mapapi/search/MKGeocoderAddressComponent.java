// Stand-in for Baidu map SDK's MKGeocoderAddressComponent: the parts of a reverse-geocoded address.
package com.baidu.mapapi.search;

public class MKGeocoderAddressComponent {
	public String city;
	public String district;
	/**
	 * Unlike the map SDK, there is no province or streetNumber field here; the house number is
	 * appended to street.
	 */
	public String street;
}
