/*
 * Shows a consent dialog whose body text is built from a format string with two clickable phrases,
 * one for the user terms and one for the privacy policy. Each phrase opens a web page fragment for
 * its agreement URL. The agree and disagree buttons run the caller's callback and then close the
 * dialog.
 */
package com.sydanor.app.ui.page.alert

import android.animation.Animator
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import app.sydanor.app.R
import com.sydanor.app.AppParams
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.ui.base.BaseDialog
import com.sydanor.app.ui.base.BaseWebViewFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.common.utils.getResString

/**
 * The disagree callback defaults to a no-op, so callers that only care about acceptance can pass
 * just agreeCallback.
 */
@LayoutId(R.layout.dialog_user_clause)
class UserClauseDialog(
    context: Context?,
    private val agreeCallback: () -> Unit,
    private val disagreeCallback: () -> Unit = {}
) : BaseDialog(context) {

    @BindView(R.id.user_clause_dialog_tv)
    lateinit var uiClauseTv: TextView

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        val user = getResString(R.string.app_user_clause)
        val privateUser = getResString(R.string.app_private_clause)
        // The template has two placeholders, filled with the two phrase strings. The spans below
        // are placed by searching this formatted text for those same strings.
        val text = String.format(getResString(R.string.app_clause), user, privateUser)
        val span = SpannableString(text)

        val clickSpanUserClause = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = AppParams.agreement.termUrl
                SkipUtils.skip(BaseWebViewFragment(url, user))
            }

            // Overriding the draw state gives both links the theme blue colour and removes the
            // default underline.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = getResColor(R.color.sydanor_theme_blue_548CFF)
                ds.isUnderlineText = false
            }
        }
        val clickSpanPrivate = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val url = AppParams.agreement.privacyUrl
                SkipUtils.skip(BaseWebViewFragment(url, privateUser))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = getResColor(R.color.sydanor_theme_blue_548CFF)
                ds.isUnderlineText = false
            }
        }
        // indexOf gives the first occurrence only. For example, a phrase starting at 10 with
        // length 6 is spanned over 10 to 16, the end being exclusive.
        text.indexOf(user).apply { span.setSpan(clickSpanUserClause, this, this + user.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE) }
        text.indexOf(privateUser).apply { span.setSpan(clickSpanPrivate, this, this + privateUser.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE) }

        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod; without this
        // line the links render but do nothing.
        uiClauseTv.movementMethod = LinkMovementMethod.getInstance()
        uiClauseTv.text = span
    }

    @OnClick(R.id.user_clause_dialog_agree)
    fun onClickAgree() {
        // The callback runs before dismiss, so the caller acts while the dialog is still attached.
        agreeCallback.invoke()
        dismiss()
    }

    @OnClick(R.id.user_clause_dialog_disagree)
    fun onClickDisAgree() {
        disagreeCallback.invoke()
        dismiss()
    }

    override fun onCreateShowAnimator(): Animator? = null//不要动画
}
