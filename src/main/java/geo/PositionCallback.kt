/*
 * Receives either the device's location or an error code for a position request.
 */
package geo

import android.location.Location
import geoerrors.ErrorCode

interface PositionCallback {
    fun onPosition(location: Location)

    fun onError(code: ErrorCode)
}
