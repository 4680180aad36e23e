/*
 * Shared timestamp format put before log lines, ending in a space.
 */
@file:JvmName("AppDebugKt")

package com.zaltaria.util

import java.text.SimpleDateFormat

val logTimeFormat = SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS ")
