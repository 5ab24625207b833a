/*
 * Gives every screen a shared base that, in onCreate, first makes restored state readable, then
 * sets the layout from the LayoutId annotation, fills BindView fields, and wires click handlers
 * from OnClick and PreventQuickOnClick methods by reflection before the initUI, initObverse and
 * initData hooks run. Subclasses override those hooks instead of onCreate, so views and click
 * handlers already exist when the hooks run. It also tracks the most recently started instance,
 * restarts the app when the language changes, wraps PermissionX permission requests, and shows a
 * loading dialog that can hide itself after a timeout.
 */
package com.sydanor.app.ui.base

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.AppParams
import com.sydanor.app.lib.repository.Repository
import com.sydanor.app.lib.utils.LanguageUtils
import com.sydanor.app.lib.utils.MarketUtils
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.NoDoubleOnClicks
import com.sydanor.app.lib.utils.anno.OnClick
import com.sydanor.app.lib.utils.anno.OnClicks
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.lib.utils.language.SpUtil
import com.sydanor.app.ui.page.StartUpActivity
import com.sydanor.app.ui.page.alert.LoadingDialog
import com.sydanor.app.ui.page.alert.PermissionRationalDialog
import com.sydanor.app.ui.page.main.MainViewModelStoreOwner
import com.sydanor.common.utils.AppUtils
import com.sydanor.common.utils.getResString
import com.permissionx.guolindev.PermissionX
import java.lang.reflect.Field
import java.lang.reflect.Method
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Open so screens extend it; the layout and click annotations are read from the subclass's runtime
 * class.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Created on first access and bound to this activity's rxLifeScope.
     */
    val repository : Repository by lazy { Repository(rxLifeScope) }

    //仅在当前activity的onDestroy时关闭
    var viewScope= CoroutineScope(GlobalScope.coroutineContext)

    companion object {
        // Held in the companion, so one reference is shared by every BaseActivity instance in the
        // process.
        var _TOP_ACTIVITY: BaseActivity? = null
    }

    override fun onBackPressed() {
        if (!BackHandlerHelper.handleBackPress(this)){
            super.onBackPressed()
        }
    }

    /**
     * Set on every onStart, so it holds the most recently started activity. It is cleared when
     * that activity is destroyed.
     */
    override fun onStart() {
        super.onStart()
        _TOP_ACTIVITY = this

        //语言改变时重启app
        if (AppParams.language != null && AppParams.language != LanguageUtils.getLanguage()) {
            // A null AppParams.language means no language has been recorded yet, so no restart
            // happens; recording the new value first means the next onStart does not restart
            // again.
            AppParams.language = LanguageUtils.getLanguage()
            // The package's launch intent with FLAG_ACTIVITY_CLEAR_TOP restarts the app at its
            // entry screen.
            val reStartIntent =
                AppUtils.packageManager.getLaunchIntentForPackage(AppUtils.packageName)
            reStartIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(reStartIntent)
        }
    }

    /**
     * The Bundle given to onCreate, kept for subclasses; null on a fresh start.
     */
    protected var instanceState : Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // A non-null bundle means the system is restoring this activity; StartUpActivity is
        // launched with a flag saying so, and the bundle tree is given a class loader.
        if (savedInstanceState != null) {
            //恢复activity内存数据时必须先初始化内存对象的classLoader才能恢复
            val intent= Intent(this, StartUpActivity::class.java)
            intent.putExtra("isRestoreAndClassLoaderIsNull", true)
            startActivity(intent)
            iteratorBundleSetClassLoader(savedInstanceState)
        }
        // super.onCreate reads the saved state, so the class loader must be set before this call.
        super.onCreate(savedInstanceState)
        instanceState = savedInstanceState
        // Layout first, because the BindView and click parsing after it call findViewById and need
        // the content view set.
        initLayout()
        parseViewAnnotation()
        parseOnClickAnnotation()
        parseNoDoubleClickAnnotation()
        initUI()
        initObverse()
        initData()
    }

    private fun iteratorBundleSetClassLoader(bundle: Bundle) {
        // Uses the app's class loader, taken from MainViewModelStoreOwner, so the bundle can read
        // app classes it holds.
        bundle.classLoader = MainViewModelStoreOwner::class.java.classLoader
        val keys= bundle.keySet()
        for (key in keys) {
            // Recurses into nested bundles so each level gets the same class loader; values that
            // are not bundles are skipped.
            bundle.getBundle(key)?.let { iteratorBundleSetClassLoader(it) }
        }
    }

    /**
     * 获取注解布局文件ID
     */
    protected fun getAnnotationLayoutId(): Int? {
        // Only annotations on the runtime subclass are read; without LayoutId it returns null and
        // no content view is set.
        for (annotation in this.javaClass.annotations) {
            if (annotation is LayoutId) {
                return annotation.value
            }
        }
        return null
    }

    /**
     * 初始化布局
     */
    open fun initLayout() {
        val layoutId = getAnnotationLayoutId()
        layoutId?.let { setContentView(it) }
    }

    /**
     * 初始化数据
     */
    open fun initData() {}

    /**
     * 初始化UI
     */
    open fun initUI() {}

    /**
     * 初始化观察者
     */
    open fun initObverse() {}

    /**
     * 解析BindView注解
     */
    private fun parseViewAnnotation() {
        var field: Field
        // declaredFields holds only the fields of the concrete subclass, not those inherited from
        // its parents.
        val fields = this.javaClass.declaredFields
        for (declaredField in fields) {
            field = declaredField
            val isHas = field.isAnnotationPresent(BindView::class.java)
            if (isHas) {
                for (a in field.declaredAnnotations) {
                    if (!field.isAccessible) field.isAccessible = true
                    if (a is BindView) {
                        // Views are looked up once here; a missing id stores null in the field.
                        field.set(this, findViewById(a.value))
                    }
                }
            }
        }
    }

    /**
     * 解析OnClick注解
     */
    private fun parseOnClickAnnotation() {
        var method: Method
        // javaClass.methods lists public methods only, inherited ones included, so a private
        // annotated method is not wired.
        val methods = javaClass.methods
        for (m in methods) {
            method = m
            for (anno in method.annotations) {
                if (anno is OnClick) {
                    initOnClickAnno(anno, method)
                } else if (anno is OnClicks) {
                    for (oc in anno.value) {
                        initOnClickAnno(oc, method)
                    }
                }
            }
        }
    }

    /**
     * 解析PreventQuickOnClick注解
     */
    private fun parseNoDoubleClickAnnotation() {
        var method: Method
        // Same scan as parseOnClickAnnotation, but for the debounced annotations.
        val methods = javaClass.methods
        for (m in methods) {
            method = m
            for (anno in method.annotations) {
                if (anno is PreventQuickOnClick) {
                    initNoDoubleOnClickAnno(anno, method)
                } else if (anno is NoDoubleOnClicks) {
                    for (oc in anno.value) {
                        initNoDoubleOnClickAnno(oc, method)
                    }
                }
            }
        }
    }

    /**
     * 上次点击时间
     */
    private val noDoubleClickTimeOuts by lazy { mutableMapOf<Int, Long>()     }

    /**
     * 初始化防重复点击注解，timeout内的重复点击被忽略
     */
    private fun initNoDoubleOnClickAnno(anno: PreventQuickOnClick, method: Method) {
        // Throws during onCreate if the id is not in the current layout.
        val view = findViewById<View>(anno.value)
            ?: throw IllegalStateException("这个View中没有找到对应id值的view")

        view.setOnClickListener {
            if (noDoubleClickTimeOuts[anno.value] != null){
                // With timeout 500, a click accepted at 1000 ms blocks a click at 1300 ms (300 <
                // 500); a click at 1600 ms passes (600 ≥ 500).
                if (System.currentTimeMillis() - noDoubleClickTimeOuts[anno.value]!!< anno.timeout){
                    return@setOnClickListener
                }
            }
            // Recorded before the method runs, and only for accepted clicks, so an ignored click
            // does not extend the window.
            noDoubleClickTimeOuts[anno.value] = System.currentTimeMillis()

            when {
                // The parameter count is checked on each click, not when binding, so a bad
                // signature throws only when the view is tapped.
                method.parameterTypes.size > 1 -> {
                    throw IllegalArgumentException("OnClick注解标注的参数数量不能大于一个")
                }
                method.parameterTypes.size == 1 -> {
                    if (!View::class.java.isAssignableFrom(method.parameterTypes[0])) {
                        throw IllegalArgumentException("OnClick注解标注的参数类型必须为View及其子类")
                    } else {
                        if (!method.isAccessible) method.isAccessible = true
                        // The clicked view is passed as the single argument.
                        method.invoke(this, view)
                    }
                }
                else -> {
                    method.invoke(this)
                }
            }
        }

    }


    /**
     * 初始化OnClick注解
     */
    private fun initOnClickAnno(anno: OnClick, method: Method) {
        val view = findViewById<View>(anno.value)
            ?: throw IllegalStateException("这个View中没有找到对应id值的view")

        // Each listener replaces any earlier one on the view, so if an id appears in several
        // annotations only the last one bound fires.
        view.setOnClickListener {
            when {
                method.parameterTypes.size > 1 -> {
                    throw IllegalArgumentException("OnClick注解标注的参数数量不能大于一个")
                }
                method.parameterTypes.size == 1 -> {
                    if (!View::class.java.isAssignableFrom(method.parameterTypes[0])) {
                        throw IllegalArgumentException("OnClick注解标注的参数类型必须为View及其子类")
                    } else {
                        if (!method.isAccessible) method.isAccessible = true
                        method.invoke(this, view)
                    }
                }
                else -> {
                    method.invoke(this)
                }
            }
        }
    }

    /**
     * 请求授权
     */
    protected fun requestPermission(
        permissions: Array<String>,
        onGrand: (grantedList: List<String>) -> Unit = {},
        onDenied: (deniedList: List<String>) -> Unit = {}
    ) {
        // The MarketUtils.isDomesticInit branch shows a text explanation dialog and, on denial,
        // saves SpUtil flags for BLUETOOTH_SCAN, READ_EXTERNAL_STORAGE and ACCESS_COARSE_LOCATION
        // instead of calling onDenied.
        if(MarketUtils.isDomesticInit){
            // Runtime permissions start at API 23 (M); below it the requested list is reported as
            // granted without asking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionX.init(this)
                    .permissions(permissions.toList())
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason { scope, deniedList ->
                        scope.showRequestReasonDialog(
                            deniedList, "CozyLife需要您同意以下权限,以免影响您的正常使用。",
                            "确定", "取消"
                        )
                    }
                    .request { allGranted, grantedList, deniedList ->
                        Log.i("当前权限问题00", "执行没有权限的操作" + grantedList)
                        Log.i("当前权限问题00", "执行没有权限的操作" + deniedList)
                        if (allGranted) {
                            Log.i("当前权限问题1", "执行有权限的操作回调" + grantedList)
                            onGrand(grantedList)
                            // Written when every permission was granted.
                            SpUtil.saveString("android.permission.allGranted","TRUE")
                            if(grantedList.toString().contains("BLUETOOTH_ADVERTISE") || grantedList.toString().contains("READ_EXTERNAL_STORAGE") || grantedList.toString().contains("ACCESS_COARSE_LOCATION")){
                                SpUtil.saveString("android.permission.allGranted","TRUE")
                            }
                        } else {
                            Log.i("当前权限问题2", "执行没有权限的操作" + deniedList)
                            // Checks are substring matches on the list's string form, so each
                            // matches its full permission name.
                            if (deniedList.toString().contains("android.permission.BLUETOOTH_ADVERTISE")){
                                Log.i("当前权限问题2", "contains"+deniedList)
                            }

                            if (deniedList.toString().contains("android.permission.BLUETOOTH_SCAN")){
                                SpUtil.saveString("BLUETOOTH_SCAN","BLUETOOTH_SCAN")
                                Log.i("当前权限问题2", "jinlai1")

                            }
                            if (deniedList.toString().contains("android.permission.READ_EXTERNAL_STORAGE")){
                                SpUtil.saveString("READ_EXTERNAL_STORAGE","READ_EXTERNAL_STORAGE")
                                Log.i("当前权限问题2", "jinlai2")
                            }
                            if (deniedList.toString().contains("android.permission.ACCESS_COARSE_LOCATION")){
                                SpUtil.saveString("ACCESS_COARSE_LOCATION","ACCESS_COARSE_LOCATION")
                                Log.i("当前权限问题2", "jinlai3")
                            }
                            Log.i("当前权限问题9966", "READ"+SpUtil.getString(this,"READ_EXTERNAL_STORAGE") +"-----ACCESS"+ SpUtil.getString(this,"ACCESS_COARSE_LOCATION")+"-----BLUETOOTH"+SpUtil.getString(this,"BLUETOOTH_SCAN")+"==="+SpUtil.getString(this,"READ_EXTERNAL_STORAGE"))
                        }
                    }

            } else {
                Log.i("当前权限问题3", "执行没有权限的操作" + permissions.toList())
                onGrand(permissions.toList())
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The other branch explains denied permissions with PermissionRationalDialog and
                // passes the result to onGrand or onDenied.
                PermissionX.init(this)
                    .permissions(permissions.toList())
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason { scope, deniedList ->
                        scope.showRequestReasonDialog(
                            PermissionRationalDialog(
                                this, deniedList,
                                R.style.permissionDialog
                            )
                        )
                    }
                    .request { allGranted, grantedList, deniedList ->
                        if (allGranted) {
                            // Called only when every requested permission is granted; a partial
                            // grant goes to onDenied with the denied names.
                            onGrand(grantedList)
                        } else {
                            onDenied(deniedList)
                        }
                    }

            } else {
                onGrand(permissions.toList())
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // viewScope is built from GlobalScope's context, and CoroutineScope adds its own Job, so
        // this cancel stops only coroutines launched in viewScope.
        viewScope.cancel()
        // Cleared only if it still points here, so a newer activity that started later keeps its
        // reference.
        if (_TOP_ACTIVITY === this) _TOP_ACTIVITY = null
    }

    /**
     * loadingDialog
     */
    private var mLoadDialog: LoadingDialog? = null

    /**
     * Pending auto-hide for the current dialog; cancelled whenever a new dialog is shown.
     */
    private var mLoadTimeoutJob: Job? = null

    /**
     * 是否显示加载
     */
    var isLoading = MutableLiveData<Boolean>()

    /**
     * 显示LoadingDialog
     */
    open fun showLoadingDialog(
        timeout: Long = 15 * 1000,
        title: String = getResString(R.string.app_text1025),
        enableBackpressed: Boolean = true,
        backCallback: () -> Unit = { }
    ) {
        // An open dialog is closed first so only one dialog at a time is referenced by
        // mLoadDialog.
        if (mLoadDialog?.isShowing == true) {
            hideLoadingDialog()
        }
        // A new LoadingDialog is built on every call with the given title and back callback.
        mLoadDialog = LoadingDialog(this, title, backCallback)
        mLoadDialog?.setBackPressEnable(enableBackpressed)
        // One flag controls both back-press and outside-touch dismissal.
        mLoadDialog?.setOutSideDismiss(enableBackpressed)
        mLoadDialog?.showPopupWindow()


        // Setting value, not postValue, so this method must be called on the main thread.
        isLoading.value = true

        mLoadTimeoutJob?.cancel()
        // A timeout of 0 keeps the dialog until hideLoadingDialog is called; the default is 15 000
        // ms.
        if (timeout != 0.toLong()) {
            // Bound to the activity's lifecycle through rxLifeScope.
            mLoadTimeoutJob = rxLifeScope.launch {
                withContext(Dispatchers.IO){
                    delay(timeout)
                }
                // Runs after withContext returns, back in the launching context rather than on the
                // IO dispatcher used for the delay.
                hideLoadingDialog()
            }
        }
    }


    /**
     * 关闭LoadingDialog
     */
    open fun hideLoadingDialog() {
        // Does not cancel mLoadTimeoutJob, so a pending timeout still calls this method again
        // later.
        mLoadDialog?.dismiss()
        isLoading.value = false
    }
}
