package com.sydanor.net.utils
