// Stand-in for the unserved rxlife-coroutine library: the rxLifeScope of a LifecycleOwner, a Lifecycle or a
// ViewModel (one scope each, closed on ON_DESTROY or when the ViewModel is cleared), and getRxLifeScope(), the
// call form some of the app's files use for the same scope.
package androidx.lifecycle

import android.os.Handler
import android.os.Looper
import com.rxlife.coroutine.RxLifeScope
import java.util.WeakHashMap

private const val VIEW_MODEL_KEY = "com.rxlife.coroutine.RxLifeScope"

private val lifecycleScopes = WeakHashMap<Lifecycle, RxLifeScope>()

val Lifecycle.rxLifeScope: RxLifeScope
    get() = synchronized(lifecycleScopes) {
        lifecycleScopes.getOrPut(this) { RxLifeScope().also { closeOnDestroy(this, it) } }
    }

val LifecycleOwner.rxLifeScope: RxLifeScope
    get() = lifecycle.rxLifeScope

val ViewModel.rxLifeScope: RxLifeScope
    get() = getTag(VIEW_MODEL_KEY) ?: setTagIfAbsent(VIEW_MODEL_KEY, RxLifeScope())

@JvmName("rxLifeScopeOf")
fun Lifecycle.getRxLifeScope(): RxLifeScope = rxLifeScope

@JvmName("rxLifeScopeOf")
fun LifecycleOwner.getRxLifeScope(): RxLifeScope = lifecycle.rxLifeScope

private fun closeOnDestroy(lifecycle: Lifecycle, scope: RxLifeScope) {
    val observe = Runnable {
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            scope.close()
        } else {
            lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        source.lifecycle.removeObserver(this)
                        synchronized(lifecycleScopes) { lifecycleScopes.remove(lifecycle) }
                        scope.close()
                    }
                }
            })
        }
    }
    // A Lifecycle takes observers on the main thread only.
    if (Looper.myLooper() == Looper.getMainLooper()) observe.run() else Handler(Looper.getMainLooper()).post(observe)
}
