/*
 * Location error codes; toDescription gives each code a sentence, and its when has to list every
 * constant.
 */
package geoerrors

enum class ErrorCode {
    locationServicesDisabled,
    errorWhileAcquiringPosition;

    fun toDescription(): String = when (this) {
        locationServicesDisabled -> "Location services are disabled."
        errorWhileAcquiringPosition -> "An error occurred while acquiring the device's position."
    }
}
