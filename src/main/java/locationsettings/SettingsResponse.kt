package locationsettings

import plugin.MethodResult

/** The method result waiting on a location settings check. */
class PendingSettingsCheck(@JvmField val result: MethodResult)

class SettingsResponse(@JvmField val result: SettingsResult)

class SettingsResult(@JvmField val states: LocationStates?)

class LocationStates(@JvmField val gpsUsable: Boolean, @JvmField val networkUsable: Boolean)
