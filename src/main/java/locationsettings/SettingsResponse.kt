package locationsettings

class SettingsResponse(@JvmField val result: SettingsResult)

class SettingsResult(@JvmField val states: LocationStates?)

class LocationStates(@JvmField val gpsUsable: Boolean, @JvmField val networkUsable: Boolean)
