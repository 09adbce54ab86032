/*
 * Callback that receives location updates and changes in location availability.
 */
package ru.zendavex.backend.location;

import android.location.Location;

public interface LocationCallback
{
	void onLocation(Location location);
	void onLocationAvailability(boolean isAvailable);
}
