/*
 * Shows the details of a caught crash: the thread name, the exception class and message, and one
 * line per stack frame, in selectable text. The copy button puts the same text on the clipboard.
 * Both read the sb field, so when no throwable extra arrives, copying gives an empty string.
 */
package com.sydanor.app.lib.utils.crash

import android.os.Bundle
import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseActivity
import com.sydanor.common.utils.ClipboardUtils

@LayoutId(R.layout.fragment_crash)
class CrashActivity : BaseActivity() {

    var sb: StringBuilder = StringBuilder()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getSerializableExtra("throwable_error") != null) {
            val throwable = intent.getSerializableExtra("throwable_error") as Throwable
            val thread = intent.getStringExtra("thread_error")
            sb.append("threadName:$thread\n")
            sb.append(throwable::class.java.name + ":" + throwable.message + "\n")
            for (element in throwable.stackTrace) {
                // Each frame is written as class.method(file:line), for example
                // com.x.Foo.bar(Foo.kt:42).
                sb.append("${element.className}.${element.methodName}(${element.fileName}:${element.lineNumber})\n")
            }

            // The safe call does nothing if the layout has no view with this id.
            findViewById<TextView>(R.id.exp)?.apply {
                setTextIsSelectable(true)
                text = sb.toString()
            }
        }


    }

    @OnClick(R.id.tv_copy)
    fun onClickCopy(){
        ClipboardUtils.copyText(sb.toString())
    }

}
