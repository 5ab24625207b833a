/*
 * Base fragment that inflates its layout from a class-level LayoutId annotation, then uses
 * reflection to fill BindView fields and to attach click listeners that call annotated methods,
 * some throttled. The order is fixed: onCreateView inflates, then onViewCreated binds fields,
 * attaches plain click listeners, attaches throttled listeners, and finally passes any bundle
 * given through setBundleParams to onFirstBundleParams. It also runs onLazyLoad on the first
 * resume, logs lifecycle events to CrashUtils, and owns one loading dialog whose visibility is
 * mirrored in isLoading and auto-hidden by a timer. The permission helpers wrap PermissionX and
 * save markers in SpUtil when some permissions are denied.
 */
package com.sydanor.app.ui.base

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.CrashUtils
import com.sydanor.app.lib.utils.MarketUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.NoDoubleOnClicks
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.OnClicks
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.language.SpUtil
import com.sydanor.app.ui.page.alert.LoadingDialog
import com.sydanor.common.utils.getResString
import com.permissionx.guolindev.PermissionX
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import razerdp.basepopup.BasePopupWindow
import java.lang.reflect.Method

open class BaseFragment: Fragment(),FragmentBackHandler {
    /**
     * 全局协程作用域，生命周期等同于页面或者fragment的生命周期
     */
    val viewScope: CoroutineScope by lazy {
        // Each fragment has its own scope (a fresh Job), so the cancel in onDestroyView leaves the
        // activity's scope and other fragments untouched.
        CoroutineScope(GlobalScope.coroutineContext)
    }


    /**
     * Created on first access, not when the fragment is constructed, and bound to this fragment's
     * rxLifeScope.
     */
    val repository: Repository by lazy {
        Repository(rxLifeScope)
    }

    /**
     * Holds the state bundle from the last onViewCreated. It is set to null once
     * onSaveInstanceState runs, so subclasses reading it after that see null.
     */
    protected var instanceState: Bundle? = null

    /**
     * Hook called from onResume only on the fragment's first resume. See mIsFirstLoaded.
     */
    open fun onLazyLoad() {}

    /**
     * Never cleared, so if it is set before the view exists, it is passed to onFirstBundleParams
     * again every time the view is recreated.
     */
    protected var firstBundle: Bundle? = null
    /**
     * Maps a view id to the time in milliseconds of the last click that got through the throttle.
     * It is keyed by id, so two throttled methods on the same id share one timer.
     */
    private val noDoubleClickTimeOuts  by lazy { mutableMapOf<Int, Long>() }

    /**
     * Not reset in onDestroyView, so onLazyLoad runs once per fragment instance, not once per
     * recreated view.
     */
    protected var mIsFirstLoaded = false

    /**
     * True while the dialog from showLoadingDialog is up. It is set false by hideLoadingDialog and
     * by the dismiss listener of the current dialog.
     */
    var isLoading = MutableLiveData<Boolean>()

    fun setBundleParams(bundle: Bundle) {
        firstBundle = bundle
    }

    /**
     * getView() already returns the inflated view here, which the three parse steps need for
     * findViewById. Throttled listeners are attached last, so if a method carries both OnClick and
     * PreventQuickOnClick for the same id, the throttled listener replaces the plain one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        instanceState = savedInstanceState

        parseViewAnnotation()
        parseOnClickAnnotation()
        parseNoDoubleClickAnnotation()

        // Runs after bindings and listeners exist, so subclasses can use bound views when they
        // handle the parameters.
        firstBundle?.let {
            onFirstBundleParams(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        instanceState = null
    }

    override fun onBackPressed() = BackHandlerHelper.handleBackPress(this)

    open fun onFirstBundleParams(bundle: Bundle) {}

    /**
     * Without a LayoutId annotation this returns null, and the fragment has no view unless a
     * subclass overrides it. Any OnClick annotation would then throw in onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return getAnnotationLayoutId()?.let { layout ->
            inflater.inflate(layout, container, false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (isOpenLog()) {
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onResume")
        }
        // Example: first onResume sets the flag and calls onLazyLoad. Later resumes after onPause
        // skip it.
        if (!mIsFirstLoaded) {
            mIsFirstLoaded = true
            onLazyLoad()
        }
    }

    /**
     * Uses declaredFields, so only fields declared on the runtime subclass itself are bound, not
     * fields of its superclasses. Private fields are made accessible first.
     */
    private fun parseViewAnnotation() {
        val fields = this::class.java.declaredFields
        for (field in fields) {
            if (field.isAnnotationPresent(BindView::class.java)) {
                if (field.declaredAnnotations.filterIsInstance<BindView>().isNotEmpty()) {
                    for (annotation in field.declaredAnnotations) {
                        if (!field.isAccessible) {
                            field.isAccessible = true
                        }
                        when (annotation) {
                            is BindView -> {
                                // findViewById returns null for an id that is not in the layout,
                                // and the field is then set to null without any error.
                                field.set(this, view?.findViewById(annotation.value))
                            }
                        }
                    }
                }
            }
        }
    }

    private fun parseOnClickAnnotation() {

        // Uses methods, which lists only public methods but includes inherited ones. A private
        // handler is never wired, unlike the field scan above.
        val methods = this::class.java.methods

        for (method in methods) {
            if (method.isAnnotationPresent(OnClick::class.java) || method.isAnnotationPresent(OnClicks::class.java)) {
                for (annotation in method.annotations) {
                    when (annotation) {
                        is OnClick -> initOnClickAnno(annotation, method)
                        is OnClicks -> {
                            // OnClicks wraps several OnClick entries, so one method can handle
                            // several view ids.
                            for (anno in annotation.value) {
                                initOnClickAnno(anno, method)
                            }
                        }
                    }
                }
            }
        }

    }
    /**
     * Same scan as parseOnClickAnnotation, but for throttled handlers. PreventQuickOnClick also
     * carries a timeout in milliseconds.
     */
    private fun parseNoDoubleClickAnnotation() {
        val methods = this::class.java.methods


        for (method in methods) {

            if (method.isAnnotationPresent(PreventQuickOnClick::class.java) || method.isAnnotationPresent(NoDoubleOnClicks::class.java)) {

                for (annotation in method.annotations){
                    when (annotation) {
                        is PreventQuickOnClick -> {
                            initNoDoubleOnClickAnno(annotation,method)
                        }
                        is NoDoubleOnClicks -> {
                            for (anno in annotation.value) {
                                initNoDoubleOnClickAnno(anno,method)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A missing view id throws IllegalStateException when the listener is attached, during
     * onViewCreated. A handler with a bad signature throws only when it is clicked.
     */
    private fun initNoDoubleOnClickAnno(anno: PreventQuickOnClick, method: Method) {
        view?.findViewById<View>(anno.value)?.setOnClickListener{ view_:View ->
            if (noDoubleClickTimeOuts[anno.value] != null){
                // Example with timeout 1000: a click at 5000 is accepted and stored. A click at
                // 5600 gives 600 < 1000 and is dropped without updating the time. A click at 6100
                // gives 1100 and is accepted.
                if (System.currentTimeMillis()-noDoubleClickTimeOuts[anno.value]!! < anno.timeout){
                    return@setOnClickListener
                }
            }
            // The time is stored before the signature checks and the invoke, so a click whose
            // handler throws still starts a new throttle window.
            noDoubleClickTimeOuts[anno.value] = System.currentTimeMillis()
            if (method.parameterTypes.size > 1) throw  IllegalArgumentException("OnClick注解标注的参数数量不能大于一个")
            // The handler may take no parameter, or one parameter whose type is View or a
            // subclass. It then receives the clicked view.
            if (method.parameterTypes.size == 1) {
                if (!View::class.java.isAssignableFrom(method.parameterTypes[0])) throw  IllegalArgumentException("OnClick注解标注的参数类型必须为View及其子类")
                if (!method.isAccessible) {
                    method.isAccessible = true
                }
                method.invoke(this, view_)
            } else {
                method.invoke(this)
            }
        }?:let {
            throw IllegalStateException("这个View中没有找到对应id值的view")
        }
    }


    /**
     * Same wiring as initNoDoubleOnClickAnno without the time check. Every click calls the method.
     */
    private fun initOnClickAnno(anno: OnClick, method: Method) {
        view?.findViewById<View>(anno.value)?.setOnClickListener{ view_:View ->
            if (method.parameterTypes.size > 1) throw  IllegalArgumentException("OnClick注解标注的参数数量不能大于一个")
            if (method.parameterTypes.size == 1) {
                if (!View::class.java.isAssignableFrom(method.parameterTypes[0])) throw  IllegalArgumentException("OnClick注解标注的参数类型必须为View及其子类")
                if (!method.isAccessible) {
                    method.isAccessible = true
                }
                method.invoke(this, view_)
            } else {
                method.invoke(this)
            }
        }?:let {
            throw IllegalStateException("这个View中没有找到对应id值的view")
        }
    }

    protected fun getAnnotationLayoutId(): Int? {

        // Reads the annotations of the runtime class, and the first LayoutId found supplies the
        // layout resource.
        for (annotation in this::class.java.annotations) {
            when (annotation) {
                is LayoutId -> {
                    return annotation.value
                }
            }
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // The key joins the current time and the class name, so repeated events of the same
        // fragment get separate entries. Subclasses turn this off by overriding isOpenLog.
        if (isOpenLog()) {
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onDestroy")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isOpenLog()) {
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onCreate")
        }
    }



    override fun onPause() {
        super.onPause()
        if (isOpenLog()) {
            CrashUtils.put("${System.currentTimeMillis()}->${this::class.java.name}", "onPause")
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared so that the next view of this fragment starts with no click being throttled.
        noDoubleClickTimeOuts.clear()
        // Cancels any coroutine launched in viewScope for this view; the scope stays usable for
        // the next view.
        viewScope.coroutineContext.cancelChildren()
    }

    /**
     * Only one loading dialog is tracked. Each showLoadingDialog call replaces the reference.
     */
    private var mLoadDialog: LoadingDialog? = null
    private var mLoadTimeoutJob: Job? = null
    open fun showLoadingDialog(
        timeout:Long = 15000L,
        title:String= getResString(app.sydanor.app.R.string.app_text1025),
        enableBackpressed: Boolean = true,
        dismissCallback:()->Unit = {},
        backCallback:()->Unit = {},
    ): LoadingDialog? {
        // A dialog that is still showing is dismissed first. Its later dismiss callback sees that
        // mLoadDialog now points to the new dialog, so it leaves isLoading alone.
        if (mLoadDialog?.isShowing == true){
            hideLoadingDialog()
        }
        // enableBackpressed controls both back-press dismissal and outside-touch dismissal.
        mLoadDialog = LoadingDialog(this,title,backCallback).apply {
            setBackPressEnable(enableBackpressed)
        }
        mLoadDialog?.setOutSideDismiss(enableBackpressed)
        mLoadDialog?.showPopupWindow()
        // Captured so the dismiss listener can tell whether its own dialog is still the current
        // one.
        val shownDialog = mLoadDialog
        mLoadDialog?.onDismissListener = object :BasePopupWindow.OnDismissListener(){
            override fun onDismiss() {
                // The dismissal is posted; a replaced dialog must not clear the flag of the newer one.
                if (mLoadDialog === shownDialog) isLoading.value = false
                dismissCallback()
            }
        }
        isLoading.value = true
        // A timeout of 0 turns auto-hide off. A new call cancels the previous call's timer.
        mLoadTimeoutJob?.cancel()
        if (timeout != 0L) {
            // hide the dialog automatically once the timeout has elapsed
            mLoadTimeoutJob = rxLifeScope.launch {
                withContext(Dispatchers.IO){
                    delay(timeout)
                }
                hideLoadingDialog()
            }
        }
        return mLoadDialog
    }

    /**
     * Can be called when no dialog exists. It always sets isLoading to false, but it neither
     * clears mLoadDialog nor cancels the timer.
     */
    open fun hideLoadingDialog() {
        if (mLoadDialog != null) {
            mLoadDialog?.dismiss()
        }
        isLoading.value = false
    }

    /**
     * On API levels below M, every requested permission is passed to onGrand without asking the
     * user. From M on, a reason dialog is shown before the system request.
     */
    protected fun requestPermission2(
        permissions: Array<String>,
        onGrand:(MutableList<String>)->Unit = {},
        onDenied:(List<String>)->Unit = {},
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionX.init(this)
                .permissions(permissions.toList())
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(deniedList, "CozyLife需要您同意以下权限,以免影响您的正常使用。", "确定", "取消")
                }
                .request{allGranted,grantedList, deniedList ->
                    Log.i("当前权限问题00","执行没有权限的操作"+grantedList.toString())
                    Log.i("当前权限问题00","执行没有权限的操作"+deniedList.toString())
                    // When everything is granted, the allGranted key is saved as TRUE in SpUtil
                    // after onGrand runs.
                    if (allGranted){
                        Log.i("当前权限问题1","执行有权限的操作回调"+grantedList.toString())
                        onGrand(grantedList)
                        SpUtil.saveString("android.permission.allGranted","TRUE")
                        if (grantedList.toString().contains("BLUETOOTH_ADVERTISE") || grantedList.toString().contains("ACCESS_COARSE_LOCATION")){
                            SpUtil.saveString("android.permission.allGranted","TRUE")
                        }
                    }else{
                        Log.i("当前权限问题2","执行没有权限的操作"+deniedList.toString())
                        // Denials are matched by searching the text of the denied list. Each
                        // matching permission leaves a marker string in SpUtil, which other code
                        // can read back through SpUtil.getString.
                        if (deniedList.toString().contains(android.Manifest.permission.BLUETOOTH_ADVERTISE)){
                            Log.i("当前权限问题2","contains"+deniedList.toString())
                        }
                        if (deniedList.toString().contains(android.Manifest.permission.BLUETOOTH_SCAN)){
                            SpUtil.saveString("BLUETOOTH_SCAN","BLUETOOTH_SCAN")
                            Log.i("当前权限问题2","jinlai1")
                        }
                        if (deniedList.toString().contains(android.Manifest.permission.READ_EXTERNAL_STORAGE)){
                            SpUtil.saveString("READ_EXTERNAL_STORAGE","READ_EXTERNAL_STORAGE")
                            Log.i("当前权限问题2","jinlai2")
                        }
                        if (deniedList.toString().contains(android.Manifest.permission.ACCESS_COARSE_LOCATION)){
                            SpUtil.saveString("ACCESS_COARSE_LOCATION","ACCESS_COARSE_LOCATION")
                            Log.i("当前权限问题2","jinlai3")
                        }
                        Log.i("当前权限问题9966","READ--"+SpUtil.getString(activity,"READ_EXTERNAL_STORAGE")
                                +"-----ACCESS--"+SpUtil.getString(activity,"ACCESS_COARSE_LOCATION")
                                +"-----BLUETOOTH--"+SpUtil.getString(activity,"BLUETOOTH_SCAN")+"==="
                                +SpUtil.getString(activity,"READ_EXTERNAL_STORAGE"))
                    }
                }
        }else{
            Log.i("当前权限问题3","执行没有权限的操作"+permissions.toList().toString())
            onGrand(permissions.toMutableList())
        }
    }




    /**
     * The flow depends on MarketUtils.isDomesticInit. When it is true, the request is made with no
     * reason dialog, and a BLUETOOTH_SCAN denial is recorded. Otherwise a reason dialog comes
     * first. Both flows call onForwardToSettings for permissions the user refused for good.
     */
    fun requestPermission(
        permissions: Array<String>,
        onGrand:(MutableList<String>)->Unit = {},
        onDenied:(List<String>)->Unit = {},
        onForwardToSettings:(List<String>)->Unit = {},
    ) {
        if (MarketUtils.isDomesticInit){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionX.init(this)
                    .permissions(permissions.toList())
                    // Permissions refused for good can only be granted in the system settings.
                    .onForwardToSettings { _, deniedList -> onForwardToSettings(deniedList) }
                    .request { allGranted, grantedList, deniedList ->
                        if (allGranted) {
                            onGrand(grantedList)
                            Log.i("当前权限问题2","allGranted-----BaseFragment"+grantedList.toString())
                        } else {
                            // onDenied is called before the BLUETOOTH_SCAN marker is saved, so the
                            // callback cannot yet see that marker.
                            onDenied(deniedList)
                            //这里判断BLUETOOTH_SCAN蓝牙权限被拒
                            if (deniedList.toString().contains(android.Manifest.permission.BLUETOOTH_SCAN)){
                                SpUtil.saveString("BLUETOOTH_SCAN","BLUETOOTH_SCAN")
                                Log.i("当前权限问题2","jinlai1---BaseFragment"+deniedList.toString())
                            }
                        }
                    }
            }else{
                // Runtime permissions do not exist below API M, so the full requested list is
                // reported as granted.
                onGrand(permissions.toMutableList())
                Log.i("当前权限问题2","jinlai1-onGrand--BaseFragment"+permissions.toList().toString())
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The reason text normally ends with a plain full stop. If CAMERA is among the
                // requested permissions, a clause describing camera use is appended instead.
                var str = "。"
                if (permissions.toList().contains("android.permission.CAMERA"))str = "，用于体验扫码、分享等服务。"
                PermissionX.init(this)
                    .permissions(permissions.toList())
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason { scope, deniedList ->
                        scope.showRequestReasonDialog(deniedList, "为了您的正常使用,CozyLife将申请以下权限$str", "确定", "取消")
                    }
                    .onForwardToSettings { _, deniedList -> onForwardToSettings(deniedList) }
                    .request{allGranted,grantedList, deniedList ->
                        if (allGranted){
                            onGrand(grantedList)
                        }else{
                            onDenied(deniedList)
                        }
                    }
            }else{
                onGrand(permissions.toMutableList())
            }
        }
    }

    fun checkSelfPermission(permission:String): Boolean {
        // requireContext throws IllegalStateException if the fragment is not attached, so call
        // this only while it is attached.
        return PermissionX.isGranted(requireContext(),permission)
    }

    /**
     * Default is true. Overriding it to return false stops the onCreate, onResume, onPause and
     * onDestroy entries in CrashUtils.
     */
    protected open fun isOpenLog(): Boolean = true

    open fun loadingPressedBackIsTogetherDismiss() = false
}
