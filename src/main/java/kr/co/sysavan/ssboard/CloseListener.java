/*
 * Callback that SSBoardDialog runs from onDismiss once the board dialog closes.
 */
package kr.co.sysavan.ssboard;

public interface CloseListener {

    public void onClose();
}
