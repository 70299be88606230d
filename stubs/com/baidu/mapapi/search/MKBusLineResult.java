// Stand-in for Baidu map SDK's MKBusLineResult: this search kind is never answered, so it has no fields.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
