package com.sydanor.app.ui.page.main.index
