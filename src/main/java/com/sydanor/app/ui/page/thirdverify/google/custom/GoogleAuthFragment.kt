/*
 * Handles the login button of an account-link request in three ordered cases. Without a stored
 * token it sends the user to StartUpActivity. When the activity was not started by the Google
 * app's package, it cancels. Otherwise it fetches a link auth code and returns it as the
 * activity's result. The request runs in rxLifeScope, with a loading dialog shown at start and
 * hidden at the end, and a failure returns an error result. The back button only finishes the host
 * activity.
 */
package com.sydanor.app.ui.page.thirdverify.google.custom

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.repository.getToken
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.app.ui.page.StartUpActivity

@LayoutId(R.layout.fragment_google_auth)
class GoogleAuthFragment: BaseFragment() {

    @BindView(R.id.back_btn)
    lateinit var uiBack: View

    @BindView(R.id.login_btn)
    lateinit var uiLogin: View

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
    }

    @PreventQuickOnClick(R.id.login_btn)
    fun onClickLogin() {
        // A null or blank token means sign-in comes first. callingActivity is null unless the
        // activity was started for a result, so a plain launch fails the package check below and
        // is cancelled.
        if(getToken(repository).isNullOrBlank()) {
            // This activity is not finished here, so the user comes back to it and can tap login
            // again after signing in.
            var intent = Intent(activity, StartUpActivity::class.java)
            intent.putExtra("jump_type", "google")
            startActivity(intent)
        } else if (activity?.callingActivity?.packageName != GOOGLE_APP_PACKAGE) {
            // Only the Google app, which starts the account link, may take its code
            activity?.let { act ->
                act.setResult(Activity.RESULT_CANCELED)
                act.finish()
            }
        } else {
            // Fetch an auth code for the account link and hand it back to the calling app
            rxLifeScope.launch(
                {
                    // When the awaited result is null, nothing is set and the screen stays open
                    // with no result.
                    var result = repository.getGoogleLinkAuthCode().await()
                    if(result != null) {
                        activity?.let { act->
                            val authCode = result.getString("auth_code")

                            val intent = Intent();
                            intent.putExtra("AUTHORIZATION_CODE", authCode)
                            act.setResult(Activity.RESULT_OK, intent)
                            act.finish()
                        }
                    }
                }, {
                    activity?.let { act->
                        val intent = Intent()
                        intent.putExtra("ERROR_TYPE", 1)
                        intent.putExtra("ERROR_CODE", 1)
                        intent.putExtra("ERROR_DESCRIPTION", "Invalid Request")
                        // -2 is neither RESULT_OK (-1) nor RESULT_CANCELED (0), so the caller can
                        // tell this error apart from a plain cancel.
                        act.setResult(-2, intent)
                        act.finish()
                    }
                }, {
                    // Runs before the request starts. A back press is allowed while the dialog is
                    // shown.
                    showLoadingDialog(15000, enableBackpressed = true)
                }, {
                    // This is the last block passed, and it closes the dialog whether the request
                    // succeeds or fails.
                    hideLoadingDialog()
                }
            )
        }
    }

    companion object {
        /**
         * callingActivity's package is compared against this value before any auth code is
         * released.
         */
        const val GOOGLE_APP_PACKAGE = "com.google.android.googlequicksearchbox"
    }

    @PreventQuickOnClick(R.id.back_btn)
    fun onClickBack() {
        // Finishing without setResult gives the caller the default RESULT_CANCELED.
        activity?.let {
            it.finish()
        }
    }

}
