package kr.co.sysavan.sspush

import java.util.Calendar

/**
 * One pending local push: msg is shown at calendar's time, with the picture at picturePath when
 * that file exists; extra goes to the app when the player taps it. reqCode names the push (one per
 * code). With exact the alarm is set for the exact time when the app may set exact alarms;
 * otherwise the system may put it off a little.
 */
class LocalPushInfo(
    val reqCode: Int,
    val calendar: Calendar,
    val msg: String,
    val extra: String,
    val picturePath: String,
    val exact: Boolean
)
