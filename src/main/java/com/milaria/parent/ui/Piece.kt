package com.milaria.parent.ui

import com.milaria.parent.data.InstalledAppInfo

/** 목록의 한 조각 — 고유 키, 선택적인 섹션 헤더, 선택적인 앱 정보. */
internal data class Piece(val key: String, val header: String?, val app: InstalledAppInfo?)
