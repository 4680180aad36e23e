package com.pelnovia.apps.md.controller

import java.awt.Image

data class FeatureInvoker(
    val module: FeatureModule,
    @get:JvmName("getURI")
    val uri: String,
    val icon: Image?,
    val text: String,
)
