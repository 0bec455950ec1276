// Stand-in for the app's ad and analytics layer (a service not rebuilt here): only the ad
// positions the screens name.
package com.gartefen.Joyce;

public final class AdManager {
	public enum AdPosition { NONE }
}
