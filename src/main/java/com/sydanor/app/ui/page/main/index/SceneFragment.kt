/*
 * Shows the scene list as one inflated card per SceneNewPo inside uiSceneCon, redrawn from
 * mainVM.screenListData when it changes, on resume and on a refresh request. Tapping a card checks
 * that the scene has endpoints DeviceManage resolves and that at least one is online. It then
 * sends the scene's commands through SceneUtils, waits, and shows the result dialog. A long press
 * confirms, deletes the scene on the server, then writes the filtered list back through mainVM.
 */
package com.sydanor.app.ui.page.main.index

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import app.sydanor.app.R
import com.sydanor.app.lib.http.pojo.SceneNewPo
import com.sydanor.app.lib.utils.SceneUtils
import com.sydanor.app.lib.utils.skipToFragment
import com.sydanor.app.lib.utils.anno.BindView
import com.sydanor.app.lib.utils.anno.LayoutId
import com.sydanor.app.lib.utils.anno.PreventQuickOnClick
import com.sydanor.app.ui.base.BaseVmFragment
import com.sydanor.app.ui.page.alert.AlertDialog
import com.sydanor.app.ui.page.alert.ComfirmDialog
import com.sydanor.app.ui.page.alert.SceneExecuteResultDialog
import com.sydanor.app.ui.page.main.index.scene.SceneCreateFragment
import com.sydanor.app.ui.page.main.index.scene.SceneEditFragment
import com.sydanor.common.utils.getResColor
import com.sydanor.net.device.DeviceManage
import com.hjq.toast.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@LayoutId(R.layout.fragment_scene)
class SceneFragment : BaseVmFragment() {

    @BindView(R.id.screen_list)
    lateinit var uiSceneCon: ViewGroup

    @BindView(R.id.scene_scroll)
    lateinit var uiSceneScroll: NestedScrollView

    override fun onLazyLoad() {
        super.onLazyLoad()

        mainVM.screenListData.observe(this) {
            updateUI(it)
        }
        // Renders a list the view model already holds right away, without waiting for a change.
        mainVM.screenListData.value?.also {
            updateUI(it)
        }

        mainVM.updateSceneList(3)

        // A refresh request is acted on only while indexSelectTab is 1. The flag is reset to false
        // in the reload callback so the same true value does not trigger another reload.
        mainVM.indexIsRefresh.observe(viewLifecycleOwner) {
            val tabFoucs = mainVM.indexSelectTab.value ?: return@observe
            val isSceneSelect = tabFoucs == 1
            if (!isSceneSelect) return@observe
            if(it){
                mainVM.updateSceneList {
                    mainVM.indexIsRefresh.value = false
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped until the first lazy load, since the observers and the first render are set up
        // in onLazyLoad.
        if (mIsFirstLoaded) {
            mainVM.screenListData.value?.also {
                updateUI(it)
            }
        }
    }

    private fun updateUI(scenes: List<SceneNewPo>) {
        // Cleared first so each redraw replaces the cards instead of appending to them.
        uiSceneCon.removeAllViews()

        // The shared scene objects are left as they are; the count label, the empty check and
        // the offline check consider only endpoints DeviceManage currently resolves.
        scenes.forEach { po ->
            addViewToScene(po)
        }

        // An empty list gets a placeholder whose button opens SceneCreateFragment.
        if (scenes.isEmpty()) {
            val emptyView = LayoutInflater.from(context)
                .inflate(R.layout.empty_fragment_scene_list, uiSceneCon, false)
            val indexAddSceneDevice: TextView = emptyView.findViewById(R.id.index_add_scene_device)
            indexAddSceneDevice.setOnClickListener {
                skipToFragment(SceneCreateFragment())
            }
            uiSceneCon.addView(emptyView)
        }

    }

    private fun addViewToScene(sceneNewPo: SceneNewPo) {
        val sceneItemCon = LayoutInflater.from(context)
            .inflate(R.layout.item_screen_list, uiSceneCon, false)

        sceneItemCon.findViewById<TextView>(R.id.scene_name).apply {
            text = sceneNewPo.sceneName
        }
        sceneItemCon.findViewById<TextView>(R.id.scene_count).apply {
            // Devices and groups are counted together, only those DeviceManage resolves.
            val sceneCount = resolvableCount(sceneNewPo)
            text = String.format(context.getString(R.string.app_text516), sceneCount.toString())
        }
        sceneItemCon.findViewById<ImageView>(R.id.scene_more).setOnClickListener {
            skipToFragment(SceneEditFragment(sceneNewPo))
        }
        sceneItemCon.findViewById<ImageView>(R.id.scene_bg)
            .setImageResource(sceneNewPo.bgRes)
        sceneItemCon.setOnClickListener {
            ToastUtils.cancel()
            // The empty or unresolvable check must come before the offline check, because
            // deviceIsAllOffline returns true for a scene with no endpoints at all.
            if (sceneNewPo.isEmpty() || resolvableCount(sceneNewPo) == 0) {
                AlertDialog(requireContext(),null,getString(R.string.app_text542),null).showPopupWindow()
                return@setOnClickListener
            }
            if (deviceIsAllOffline(sceneNewPo)) {
                val hint = getString(R.string.app_text547).format(sceneNewPo.sceneName)
                AlertDialog(requireContext(),null,null,hint).showPopupWindow()
                return@setOnClickListener
            }
            // The loading dialog covers sending plus a fixed 1500 ms wait before
            // SceneExecuteResultDialog appears, and onFinally hides it even if a step throws.
            rxLifeScope.launch({
                sendAllCmdOrder(sceneNewPo)
                withContext(Dispatchers.IO) {
                    delay(1500)
                }
                SceneExecuteResultDialog(this@SceneFragment,sceneNewPo).showPopupWindow()
            }, onStart = {
                showLoadingDialog()
            }, onFinally = {
                hideLoadingDialog()
            })
        }

        // 删除场景
        sceneItemCon.setOnLongClickListener {
            ComfirmDialog(
                requireContext(), null, null,
                getString(R.string.device_list_fragment_text3), null,
                rightClick = {
                    rxLifeScope.launch({
                        // The local list is filtered by sceneId only after the awaited server
                        // deletion returns without throwing, so a failed request leaves the list
                        // unchanged.
                        repository.toDeleteScene(sceneNewPo.sceneId.toString()).await()

                        mainVM.screenListData.value?.apply {
                            mainVM.setSceneList(filter { scene -> scene.sceneId != sceneNewPo.sceneId })
                        }

                    }, onStart = {
                        showLoadingDialog()
                    }, onFinally = {
                        hideLoadingDialog()
                    })
                },
                rightColor = getResColor(R.color.app_colo2)
            ).showPopupWindow()
            // Returning true consumes the long press so the click listener does not also run.
            true
        }

        uiSceneCon.addView(sceneItemCon)
    }

    /**
     * Returns true unless some device endpoint, or failing that some group endpoint looked up by
     * its groupId, resolves with checkOnline equal to 1. Endpoints that do not resolve count as
     * offline.
     */
    private fun deviceIsAllOffline(sceneNewPo: SceneNewPo): Boolean {
        val deviceIds = sceneNewPo.deviceEndpoint
        var hasOnline = deviceIds.any {
            val device = DeviceManage.findDeviceById(it.deviceId)
            (device != null && device.checkOnline == 1)
        }
        if (!hasOnline) {
           val groupIds = sceneNewPo.deviceGroupEndpoint
            hasOnline = groupIds.any {
                val device = DeviceManage.findDeviceById(it.groupId)
                (device != null && device.checkOnline == 1)
            }
        }
        return !hasOnline
    }

    fun sendAllCmdOrder(sceneNewPo: SceneNewPo) {
        SceneUtils.sendAllCmdOrder(sceneNewPo)
    }

    /**
     * Example: three device endpoints of which one resolves, plus two groups of which both
     * resolve, give 1 + 2 = 3. A result of 0 blocks execution on tap.
     */
    private fun resolvableCount(sceneNewPo: SceneNewPo): Int {
        return sceneNewPo.deviceEndpoint.count { DeviceManage.findDeviceById(it.deviceId) != null } +
            sceneNewPo.deviceGroupEndpoint.count { DeviceManage.findDeviceById(it.groupId) != null }
    }

    /**
     * Opens the same create page as the empty placeholder's button, bound to index_add_scene
     * through the annotation.
     */
    @PreventQuickOnClick(R.id.index_add_scene)
    fun onClickAdd() {
        skipToFragment(SceneCreateFragment())
    }
}
