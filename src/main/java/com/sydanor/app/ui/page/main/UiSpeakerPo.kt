/*
 * Pairs an image resource and a name resource with an integer tag.
 */
package com.sydanor.app.ui.page.main

internal data class UiSpeakerPo(val imageRes: Int, val nameRes: Int,val tag: Int)
