/*
 * Initializes the common module in two stages: onCreate sets up logging and foreground tracking,
 * while network status tracking and the AppDeamon thread wait until userAlreadyAgreeClause is
 * called.
 */
package com.sydanor.common.init

import android.app.Application
import com.sydanor.common.deamon.AppDeamon
import com.sydanor.common.state.manage.front.AppFrontStatusManager
import com.sydanor.common.state.manage.net.NetStatusManager
import com.sydanor.common.utils.BgHandler
import com.sydanor.common.utils.Lg

object CommonInitImpl : BaseInit() {


    override fun onCreate(app: Application) {
        // super.onCreate must run first because it sets app, which both context and
        // AppFrontStatusManager.init read.
        super.onCreate(app)
        Lg.init(context)
        AppFrontStatusManager.init()

    }

    override fun onDestory(app: Application) {
        super.onDestory(app)
    }

    override fun userAlreadyAgreeClause(app: Application) {
        super.userAlreadyAgreeClause(app)

        NetStatusManager.init()
        // Starts the daemon 3000 ms later, once: Thread.start throws if it is called a second time.
        BgHandler.handler.postDelayed({ if (AppDeamon.state == Thread.State.NEW) AppDeamon.start() },3000)
    }
}
