/*
 * Covers the two observer helpers. Observable2 delivers every notifyObservers call, even a
 * repeated equal value. NewObservable removes an observer either by the tag given at registration
 * or when the lifecycle passed with it reaches DESTROYED. A last check confirms the app's string
 * resources load under Robolectric.
 */
package com.sydanor.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.sydanor.app.R
import com.sydanor.common.utils.Observable2
import com.sydanor.common.utils.obv.NewObservable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ObservableTest {

    @Test
    fun observable2NotifiesOnEveryCall() {
        val seen = mutableListOf<Any?>()
        val observable = Observable2()
        observable.addObserver { _, arg -> seen.add(arg) }
        observable.notifyObservers(true)
        observable.notifyObservers(true)
        // The same value sent twice gives two deliveries, with no change flag set beforehand.
        assertEquals(listOf<Any?>(true, true), seen)
    }

    @Test
    fun newObservableDropsObserversByTagAndOnDestroy() {
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this)
            override fun getLifecycle(): Lifecycle = registry
        }
        owner.registry.currentState = Lifecycle.State.RESUMED
        val seen = mutableListOf<String>()
        val observable = NewObservable<String>()
        observable.addObserver(owner.lifecycle) { _, v -> seen.add("life:$v") }
        // Registered without a lifecycle, so the tag row1 is what removes it below.
        observable.addObserver(null, "row1") { _, v -> seen.add("row1:$v") }
        observable.notifyObservers("a")
        observable.deleteObserverByTag("row1")
        owner.registry.currentState = Lifecycle.State.DESTROYED
        observable.notifyObservers("b")
        // Neither observer sees b: row1 was removed by its tag, and the lifecycle observer was
        // dropped at DESTROYED.
        assertEquals(listOf("life:a", "row1:a"), seen)
    }

    @Test
    fun appResourcesLoad() {
        assertEquals("SydaNor", RuntimeEnvironment.getApplication().getString(R.string.app_name))
    }
}
