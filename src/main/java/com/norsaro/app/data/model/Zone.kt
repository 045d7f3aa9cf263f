package com.norsaro.app.data.model

/** 双专区：视频 / VIP。 */
enum class Zone { VIDEO, VIP }
