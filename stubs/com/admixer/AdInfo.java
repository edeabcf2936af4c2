// Stand-in for the admixer ad SDK: no network and no ad, so nothing ever arrives.
package com.admixer;

public class AdInfo {
	public AdInfo(String appKey) {
	}
}
