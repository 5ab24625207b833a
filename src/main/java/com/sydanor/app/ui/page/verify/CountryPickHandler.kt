/*
 * Handles a country pick. It reopens the dialog, stores the chosen country on the fragment and
 * writes its display name into the text view held by the ref.
 */
package com.sydanor.app.ui.page.verify

import android.app.Dialog
import android.widget.TextView
import com.sydanor.app.lib.http.pojo.CountryPo
import kotlin.jvm.internal.Ref

class CountryPickHandler constructor(
    private val dialog: Dialog,
    private val fragment: LoginFragment,
    private val uiLoginCountryExperience: Ref.ObjectRef<TextView>
) : (CountryPo.CountryPoInfoPo) -> Unit {
    override fun invoke(it: CountryPo.CountryPoInfoPo) {
        dialog.show()
        fragment.countryPo = it
        uiLoginCountryExperience.element.setText(it.showName)
    }
}
