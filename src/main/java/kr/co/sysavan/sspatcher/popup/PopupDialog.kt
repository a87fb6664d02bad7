package kr.co.sysavan.sspatcher.popup

/**
 * A popup that an event is shown in.
 */
interface PopupDialog
