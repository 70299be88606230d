// Stand-in for Baidu map SDK's MKWalkingRouteResult: this search kind is never answered, so it has no fields.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
