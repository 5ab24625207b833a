/*
 * Shows the entry screen for linking with Google. The login button opens the Google deep link from
 * HttpConfig, and the second link opens the assistant web page with a localized title. The
 * companion holds an expected package, a colon-separated fingerprint and the digest algorithm
 * name. verifyFingerprint hashes the first signing certificate of a package and compares the
 * result with that fingerprint as uppercase hex.
 */
package com.sydanor.app.ui.page.thirdverify.google.custom

import android.content.pm.PackageManager
import android.os.Bundle
import app.sydanor.app.R
import com.sydanor.app.lib.http.HttpConfig
import com.sydanor.app.lib.utils.SkipUtils
import com.sydanor.app.lib.utils.setHeadCommonTvHeadEvent
import com.sydanor.app.lib.utils.skipToWebView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseFragment
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.getResString
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@LayoutId(R.layout.fragment_google_login)
class GoogleLoginFragment: BaseFragment() {

    companion object {
        private const val EXPECTED_PACKAGE = "com.google.android.googlequicksearchbox"
        private const val EXPECTED_FINGERPRINT = "F0:FD:6C:5B:41:0F:25:CB:25:C3:B5:33:46:C8:97:2F:AE:30:F8:EE:74:11:DF:91:04:80:AD:6B:2D:60:DB:83"
        private const val ALGORITHM = "SHA-256"

        /**
         * Unlike the constants above, this is a var and can be changed at run time.
         */
        var EXPECTED_CLIENT = "10"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onLazyLoad() {
        super.onLazyLoad()
        setHeadCommonTvHeadEvent(null, null)
    }

    override fun onResume() {
        super.onResume()
    }

    @PreventQuickOnClick(R.id.login_btn)
    fun onClickLogin() {
        SkipUtils.skipToDeepLink(HttpConfig.googleDeepLink)
    }

    @PreventQuickOnClick(R.id.more_connection_tv)
    fun onClickMoreConnect() {
        this?.skipToWebView(
            HttpConfig.googleAiUrl,
            getResString(R.string.my_fragment_google_assistance),
        )
    }

    // Compares the digest of the package's first signing certificate with the expected colon-separated fingerprint
    private fun verifyFingerprint(expectedPackage: String, expectedFingerprint: String, algorithm: String): Boolean {
        // Stays false when the fragment has no activity or the package names differ.
        var type = false
        activity?.let {act->
            val packageName = act.packageName
            // act.packageName is this app's own package, which must equal expectedPackage.
            if(packageName != null && expectedPackage == packageName) {
                val packageInfo = AppUtils.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_SIGNATURES
                )
                val signatures = packageInfo?.signatures
                // Throws if signatures is null, and throws on an empty array at index 0.
                val cert = signatures!![0].toByteArray()
                val input = ByteArrayInputStream(cert)
                val cf = CertificateFactory.getInstance("X509")
                val c = cf.generateCertificate(input) as X509Certificate
                val md = MessageDigest.getInstance(algorithm)
                // Hashes the whole encoded certificate, not only its public key, despite the
                // variable name.
                val publicKey = md.digest(c.encoded)
                // Each byte becomes two uppercase hex digits: bytes 0x0F and -96 give "0F:A0". A
                // SHA-256 digest yields 32 pairs, or 95 characters.
                val calcFingerprint = publicKey.joinToString(":") { byte -> "%02X".format(byte) }

                // Exact string match, so case and colons must agree with the expected value.
                type = expectedFingerprint == calcFingerprint

            }
        }
        return type
    }

}
