/*
 * Shows message boxes and input boxes requested by native code as Android AlertDialogs, and
 * reports the chosen button back through the external functions. A show call packs title, message,
 * type and sequence id into a Bundle and posts it to handler, which builds the dialog. Button and
 * cancel listeners post a second message, which handler turns into the native callback. Button
 * labels are collected beforehand with addBtn, so setActivity, setQueueMessage and the addBtn
 * calls must come before a show. prevData suppresses a repeat of the same request until a result
 * is delivered.
 */
package kr.co.sysavan

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage
import kr.co.sysavan.ssgamelib.R
import java.util.ArrayList
import java.util.Locale

object SSGameMsgBox {
    interface SSGameMsgBoxQueueMessage: CommonGLQueueMessage

    private var act: Activity? = null
    private var queueMessage: CommonGLQueueMessage? = null
    /**
     * Each entry's ordinal travels as Message.what and is mapped back in handler.
     */
    enum class Msg{
        ShowMsgBox,
        MsgBoxMessage
    }

    /**
     * The no-argument constructor binds this handler to the looper of whichever thread first
     * initializes the object, so dialogs are built and results are reported on that thread.
     */
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) { // msg.what를 통하여 구별
            super.handleMessage(msg)
            // Indexing values() throws for any what outside 0..1, so only messages built from Msg
            // ordinals may reach this handler.
            val msgType = Msg.values()[msg.what]

            when(msgType){
                Msg.ShowMsgBox ->{
                    val bundle = msg.data
                    showInternal(bundle)
                }
                Msg.MsgBoxMessage -> {
                    val bundle = msg.data
                    msgBoxMessageInternal(bundle)
                }
            }
        }
    }

    /**
     * Implemented natively; idx is the pressed button's index, or 99 on cancel.
     */
    @JvmStatic
    external fun onSSGameMsgBoxResult(seqId: Int, idx: Int)

    /**
     * input is the text field's content, or an empty string on cancel.
     */
    @JvmStatic
    external fun onSSGameMsgInputBoxResult(seqId: Int, idx: Int, input: String?)


    /**
     * Button labels in display order. Only sizes one to three produce buttons; any other size
     * shows a dialog with no buttons.
     */
    private var arrBtns : ArrayList<String> = ArrayList()
    /**
     * Key of the last request shown, as title_msg_value; it is cleared only when a result reaches
     * msgBoxMessageInternal.
     */
    private var prevData = ""

    @JvmStatic
    fun addBtn(btn:String){
        arrBtns.add(btn)
    }

    @JvmStatic
    fun msgBoxMessageInternal(bundle: Bundle) {
        // With no queue message set, the result is dropped and prevData stays set, so an identical
        // request remains suppressed.
        queueMessage?.run {
            val type = bundle.getString("type")

            if (type == "inputbox") {
                onSSGameMsgInputBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"), bundle.getString("input"))
            } else {
                onSSGameMsgBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"))
            }

            prevData = ""
        }
    }

    @JvmStatic
    fun reset() {
        // showInternal never clears the labels, so without this call, earlier addBtn labels count
        // toward the next dialog.
        arrBtns = ArrayList()
    }

    @JvmStatic
    fun  setActivity(act:Activity){
        this.act = act
    }

    @JvmStatic
    fun  setQueueMessage(q:CommonGLQueueMessage){
        this.queueMessage = q
    }

    @JvmStatic
    fun showInternal(bundle: Bundle){
        val title = bundle.getString("title")
        val msg = bundle.getString("msg")
        val type = bundle.getString("type")

        val seqId = bundle.getInt("seqid")
        var  userInput:EditText? = null

        val dialogBuilder = AlertDialog.Builder(this.act)
            .setTitle(title)
            .setMessage(msg)

        if (type == "inputbox") {
            // act is cast without a null check, so an input box needs setActivity to have been
            // called.
            val layoutInflaterAndroid = act?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val promptView = layoutInflaterAndroid.inflate(R.layout.msginputbox, null)
            dialogBuilder.setView(promptView)
            userInput = promptView.findViewById<View>(R.id.editTextDialogUserInput) as EditText
        }

        // Cancelling by the back key or by touching outside reports index 99. Input boxes also get
        // an empty input, so the native side still receives a string.
        dialogBuilder.setOnCancelListener {
            run {
                val msg = Message()
                msg.what = Msg.MsgBoxMessage.ordinal

                val bundle = Bundle()
                bundle.putInt("idx", 99)
                bundle.putString("type", type)
                bundle.putInt("seqid", seqId)
                userInput?.run {
                    bundle.putString("input", "")
                }
                msg.data = bundle
                handler.sendMessage(msg)
                null
            }
        }

        // The label count picks the layout. One label gives a positive button with index 0. Two
        // map positive and negative to 0 and 1. Three map positive, neutral and negative to 0, 1
        // and 2.
        val count = arrBtns.size

        if (count == 1) {
            val listener = DialogInterface.OnClickListener(){dialog, which ->
                run {
                    val msg = Message()
                    msg.what = Msg.MsgBoxMessage.ordinal

                    val bundle = Bundle()
                    bundle.putString("type", type)
                    bundle.putInt("idx", 0)
                    bundle.putInt("seqid", seqId)
                    userInput?.run {
                        bundle.putString("input", text.toString())
                    }
                    msg.data = bundle
                    handler.sendMessage(msg)
                }
            }
            dialogBuilder.setPositiveButton(arrBtns[0], listener)
        } else if (count == 2) {
            val listener = DialogInterface.OnClickListener(){dialog, which ->
                run {
                    val msg = Message()
                    msg.what = Msg.MsgBoxMessage.ordinal

                    val bundle = Bundle()
                    bundle.putString("type", type)
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        bundle.putInt("idx", 0)
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        bundle.putInt("idx", 1)
                    }
                    userInput?.run {
                        bundle.putString("input", text.toString())
                    }
                    bundle.putInt("seqid", seqId)
                    msg.data = bundle
                    handler.sendMessage(msg)
                }
            }
            dialogBuilder.setPositiveButton(arrBtns[0], listener)
            dialogBuilder.setNegativeButton(arrBtns[1], listener)
        } else if (count == 3) {
            val listener = DialogInterface.OnClickListener(){dialog, which ->
                run {
                    val msg = Message()
                    msg.what = Msg.MsgBoxMessage.ordinal

                    val bundle = Bundle()
                    bundle.putString("type", type)
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        bundle.putInt("idx", 0)
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        bundle.putInt("idx", 1)
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        bundle.putInt("idx", 2)
                    }
                    bundle.putInt("seqid", seqId)
                    userInput?.run {
                        bundle.putString("input", text.toString())
                    }
                    msg.data = bundle
                    handler.sendMessage(msg)
                }
            }
            dialogBuilder.setPositiveButton(arrBtns[0], listener)
            dialogBuilder.setNeutralButton(arrBtns[1], listener)
            dialogBuilder.setNegativeButton(arrBtns[2], listener)
        }

        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    } // end showInternal

    @JvmStatic
    fun showMsgBox(title: String, msg: String, seqId: Int, value: Int) {
        val previous = prevData
        // Example: title "Save", msg "Done?" and value 3 give Save_Done?_3. A second call with the
        // same three values, in any letter case, returns early. seqId is not part of the key.
        prevData = String.format(Locale.US, "%s_%s_%d", title, msg, value)
        // 틀리면 바뀌어야함
        if (prevData.equals(previous, ignoreCase = true)) {
            return
        }
        val message = Message()
        message.what = Msg.ShowMsgBox.ordinal

        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("msg", msg)
        bundle.putString("type", "msgbox")
        bundle.putInt("seqid", seqId)
        message.data = bundle
        handler.sendMessage(message)
    } // end showMsgBox

    @JvmStatic
    fun showMsgInputBox(title: String, msg: String, seqId: Int, value: Int) {
        // This uses the same de-duplication as showMsgBox; only the type differs, and that makes
        // showInternal add the text field.
        val previous = prevData
        prevData = String.format(Locale.US, "%s_%s_%d", title, msg, value)
        if (prevData.equals(previous, ignoreCase = true)) {
            return
        }
        val message = Message()
        message.what = Msg.ShowMsgBox.ordinal

        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putString("msg", msg)
        bundle.putString("type", "inputbox")
        bundle.putInt("seqid", seqId)
        message.data = bundle
        handler.sendMessage(message)
    }
}
