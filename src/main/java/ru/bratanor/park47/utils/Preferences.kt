package ru.bratanor.park47.utils

import android.content.SharedPreferences

/** Clears the stored auth: the "preferences" file holds nothing else. */
fun SharedPreferences.killAuth() = edit().clear().apply()
