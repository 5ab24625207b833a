/*
 * Provides a base popup that inflates its layout from a `LayoutId` annotation on the subclass and
 * wires views and click handlers by reflection over annotations. It also acts as its own
 * `LifecycleOwner`. `onCreateContentView` builds the content. `onViewCreated` then raises the
 * lifecycle to RESUMED and binds `BindView` fields, `OnClick` methods and throttled
 * `PreventQuickOnClick` methods, in that order, so all lookups need the content view. `onDismiss`,
 * `onShowing` and `onDestroy` move the lifecycle, which scopes `rxLifeScope`, the `Repository` and
 * the loading-dialog timeout. `showLoadingDialog` and `hideLoadingDialog` manage one
 * `LoadingDialog` at a time and mirror it in `isLoading`.
 */
package com.sydanor.app.ui.base

import android.animation.Animator
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.animation.OvershootInterpolator
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.CrashUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.NoDoubleOnClicks
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.OnClicks
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.page.alert.LoadingDialog
import com.sydanor.common.utils.getResString
import java.lang.reflect.Method
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import razerdp.basepopup.BaseLazyPopupWindow
import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AlphaConfig
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.ScaleConfig

open class BaseDialog : BaseLazyPopupWindow, LifecycleOwner {
    /**
     * Maps a view id to the time in milliseconds of its last accepted click; it is shared by every
     * throttled view in this popup.
     */
    private val noDoubleClickTimeOuts by lazy { mutableMapOf<Int, Long>() }
    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Built on this popup's own `rxLifeScope`, so work started through it follows the lifecycle
     * driven below; lazy, so it is only created on first use.
     */
    val repository: Repository by lazy { Repository(rxLifeScope) }
    private var mLoadDialog: LoadingDialog? = null
    /**
     * True while a loading dialog started by `showLoadingDialog` is up; it is written through
     * `.value`, so callers must be on the main thread.
     */
    var isLoading: MutableLiveData<Boolean> = MutableLiveData()

    constructor(context: Context?) : super(context)
    constructor(context: Context?, width: Int, height: Int) : super(context, width, height)

    constructor(dialog: Dialog?) : super(dialog)
    constructor(dialog: Dialog?, width: Int, height: Int) : super(dialog, width, height)

    constructor(fragment: Fragment?) : super(fragment)
    constructor(fragment: Fragment?, width: Int, height: Int) : super(fragment, width, height)

    override fun onCreateContentView(): View {
        // A subclass without a `LayoutId` annotation fails here, when the content view is first
        // built.
        val layoutId = getAnnotationLayoutId() ?: throw IllegalArgumentException("请标注LayoutId")
        createPopupById(layoutId).run { return this }
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        CrashUtils.put(System.currentTimeMillis().toString() + "->" + this.javaClass.name, "onViewCreated")
        // Moving the registry to RESUMED lets lifecycle-bound work, such as rxLifeScope and the
        // repository built on it, run while the popup is shown. onDismiss takes it down to
        // CREATED and onShowing back up; the owner's destruction (onDestroy) ends it.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // These run only after the content view exists, because each one resolves ids with
        // `findViewById`.
        parseViewAnnotation()
        parseOnClickAnnotation()
        parseNoDoubleClickAnnotation()
        setPopupFadeEnable(true)
        //View裁剪设置为false
        setClipChildren(false)
    }

    override fun onBackPressed(): Boolean {
        return super.onBackPressed()
    }

    override fun onCreateShowAnimator(): Animator? {
        return AnimationHelper.asAnimator()
            .withAlpha(AlphaConfig.IN)
            .withScale(ScaleConfig.CENTER.apply { interpolator(OvershootInterpolator()) })
            .toShow()
    }

    private fun parseViewAnnotation() {
        // `declaredFields` covers only fields declared on the runtime subclass itself, so
        // `BindView` fields in an intermediate base class are not bound.
        javaClass.declaredFields.forEach { field ->
            if (field.isAnnotationPresent(BindView::class.java)) {
                field.declaredAnnotations.forEach { annotation ->
                    if (annotation is BindView) {
                        if (!field.isAccessible) {
                            field.isAccessible = true
                        }
                        field.set(this, findViewById<View>(annotation.value))
                    }
                }
            }
        }
    }

    private fun parseOnClickAnnotation() {
        // `methods` returns only public methods, inherited ones included, so a private or
        // protected annotated handler is never wired.
        javaClass.methods.forEach { method ->
            if (method.isAnnotationPresent(OnClick::class.java) || method.isAnnotationPresent(
                    OnClicks::class.java
                )
            ) {
                method.annotations.forEach { annotation ->
                    if (annotation is OnClick) {
                        initOnClickAnno(annotation, method)
                    } else if (annotation is OnClicks) {
                        // The `OnClicks` container lets one method serve several ids; each id gets
                        // its own listener calling the same method.
                        annotation.value.forEach {
                            initOnClickAnno(it, method)
                        }
                    }
                }
            }
        }
    }

    private fun parseNoDoubleClickAnnotation() {
        javaClass.methods.forEach { method ->
            if (method.isAnnotationPresent(PreventQuickOnClick::class.java) || method.isAnnotationPresent(
                    NoDoubleOnClicks::class.java
                )
            ) {
                method.annotations.forEach { annotation ->
                    if (annotation is PreventQuickOnClick) {
                        initNoDoubleOnClickAnno(annotation, method)
                    } else if (annotation is NoDoubleOnClicks) {
                        annotation.value.forEach {
                            initNoDoubleOnClickAnno(it, method)
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts a click only if none was accepted before or at least `timeout` ms have passed since
     * the last accepted one. Rejected clicks do not move the timestamp. With a timeout of 500,
     * clicks at 1000, 1300 and 1600 run, are skipped, and run, because 300 < 500 and 600 >= 500.
     */
    private fun initNoDoubleOnClickAnno(anno: PreventQuickOnClick, method: Method) {
        // A missing id throws while the popup is being set up, not when clicked.
        val view = (this.findViewById<View>(anno.value)
            ?: throw IllegalStateException("这个View中没有找到对应id值的view"))
        view.setOnClickListener { view ->
            val clickTimeOut = noDoubleClickTimeOuts[anno.value]
            if (null == clickTimeOut || System.currentTimeMillis() - clickTimeOut >= anno.timeout) {
                noDoubleClickTimeOuts[anno.value] = System.currentTimeMillis()
            } else {
                return@setOnClickListener
            }
            // The handler signature is only checked when a click arrives, so a handler with two
            // parameters, or one that is not a `View`, fails on its first click rather than at
            // binding.
            if (method.parameterTypes.size > 1) throw java.lang.IllegalArgumentException("OnClick注解标注的参数数量不能大于一个")
            if (method.parameterTypes.size == 1) {
                if (!View::class.java.isAssignableFrom(method.parameterTypes[0])) {
                    throw IllegalArgumentException("OnClick注解标注的参数类型必须为View及其子类")
                }
                if (!method.isAccessible) {
                    method.isAccessible = true
                }
                method.invoke(this@BaseDialog, view)
            } else {
                method.invoke(this@BaseDialog)
            }
        }
    }

    /**
     * A view holds one click listener. An id annotated with both `OnClick` and
     * `PreventQuickOnClick` ends up throttled, because `parseNoDoubleClickAnnotation` runs later
     * and replaces this listener.
     */
    private fun initOnClickAnno(anno: OnClick, method: Method) {
        val view =
            (this.findViewById<View>(anno.value) ?: throw IllegalStateException("这个View中没有找到对应id值的view"))
        view.setOnClickListener { view ->
            if (method.parameterTypes.size > 1) throw java.lang.IllegalArgumentException("OnClick注解标注的参数数量不能大于一个")
            if (method.parameterTypes.size == 1) {
                if (!View::class.java.isAssignableFrom(method.parameterTypes[0])) {
                    throw IllegalArgumentException("OnClick注解标注的参数类型必须为View及其子类")
                }
                if (!method.isAccessible) {
                    method.isAccessible = true
                }
                method.invoke(this@BaseDialog, view)
            } else {
                method.invoke(this@BaseDialog)
            }
        }
    }

    protected fun getAnnotationLayoutId(): Int? {
        val annotations = this::class.java.annotations
        // Returns the first `LayoutId` value found among the class annotations, or null when there
        // is none.
        return annotations.firstNotNullOfOrNull {
            if (it is LayoutId) {
                it.value
            } else null
        }
    }


    override fun onDismiss() {
        super.onDismiss()
        CrashUtils.put(System.currentTimeMillis().toString() + "->" + this.javaClass.name, "onDismiss")
        // A lazy popup shown again gets no second onViewCreated, so onShowing resumes it.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
    }

    override fun onShowing() {
        super.onShowing()
        // Only a popup dismissed before (state CREATED) is resumed, so calls in any other state
        // send no events.
        if (lifecycleRegistry.currentState == Lifecycle.State.CREATED) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A popup never shown has no lifecycle to end
        if (lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        }
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    /**
     * A `timeout` of 0 keeps the dialog until `hideLoadingDialog`; any other value closes it after
     * that many milliseconds. `enableBackpressed` controls both back-key and outside-touch
     * dismissal.
     */
    open fun showLoadingDialog(
        timeout: Long = 15000,
        title: String = getResString(R.string.app_text1025),
        enableBackpressed: Boolean = true,
        dismissCallback: () -> Unit = {},
        backCallback: () -> Unit = {}
    ): LoadingDialog? {
        // An earlier dialog still showing is dismissed first, which briefly sets `isLoading` false
        // before it is set true again below.
        if (mLoadDialog?.isShowing == true) {
            hideLoadingDialog()
        }
        mLoadDialog = LoadingDialog(context, title, backCallback)
        mLoadDialog?.setBackPressEnable(enableBackpressed)
        mLoadDialog?.setOutSideDismiss(enableBackpressed)
        mLoadDialog?.showPopupWindow()
        // Captured so the listener can tell whether this dialog is still the current one when its
        // dismissal arrives.
        val shownDialog = mLoadDialog
        mLoadDialog?.setOnDismissListener(object : BasePopupWindow.OnDismissListener() {
            override fun onDismiss() {
                // The dismissal is posted; a replaced dialog must not clear the flag of the newer one.
                if (mLoadDialog === shownDialog) isLoading.value = false
                dismissCallback()
            }
        })
        isLoading.value = true
        if (timeout != 0L) {
            // 超时后自动关闭加载框
            val timedDialog = mLoadDialog
            // The wait ends with the popup's lifecycle. The identity check keeps a stale timer
            // from closing a newer dialog. Showing at 0 and again at 5000 with 15000 each: the
            // first timer fires at 15000, sees a different dialog and does nothing; the second
            // closes at 20000.
            rxLifeScope.launch {
                withContext(Dispatchers.IO) {
                    delay(timeout)
                }
                if (mLoadDialog === timedDialog) {
                    hideLoadingDialog()
                }
            }
        }
        return mLoadDialog
    }

    open fun hideLoadingDialog() {
        // With no dialog, nothing is dismissed, but `isLoading` is still set false.
        mLoadDialog?.dismiss()
        isLoading.value = false

    }
}
