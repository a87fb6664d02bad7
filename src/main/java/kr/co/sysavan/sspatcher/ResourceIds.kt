package kr.co.sysavan.sspatcher

/**
 * Resource ids the patcher reads by name.
 */
object ResourceIds {
    object Bool {
        val useCheckSignature = R.bool.sspatcher_use_check_signature
    }
}
