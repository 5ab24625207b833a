/*
 * Base for application lifecycle hooks; onCreate stores the Application, and because app is
 * lateinit, reading app or context before that throws.
 */
package com.sydanor.common.init

import android.app.Application
import android.content.Context

abstract class BaseInit {

    lateinit var app: Application
        internal set

    val context: Context
        get() = app

    open fun attachBaseContext(app: Application) {

    }

    open fun onCreate(app: Application) {
        this.app = app
    }

    open fun onDestory(app: Application) {

    }

    open fun userAlreadyAgreeClause(app: Application) {

    }

}
