/*
 * Video encoder settings that hold an optional Rational scale ratio.
 */
package video

import android.util.Rational

class VideoEncoderSettings(@JvmField val scaleRatio: Rational?)
