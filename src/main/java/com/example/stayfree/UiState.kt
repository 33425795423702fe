package com.example.stayfree

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

/** Lightweight app-level state shared across screens. */
object UiState {
    /** Shared counter observed by Compose; bumping it makes readers recompose. */
    val tick: MutableIntState = mutableIntStateOf(0)
}
