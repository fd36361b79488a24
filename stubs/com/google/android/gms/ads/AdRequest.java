// Stand-in for the Google Mobile Ads SDK's AdRequest, which no registry here serves: ad services are not
// rebuilt. It carries nothing; AdView's stand-in loads no ad.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
