// Stand-in for the Yandex Metrica SDK, which needs Yandex's servers: it only logs each event.
package com.yandex.metrica

import android.util.Log

object YandexMetrica {
    fun reportEvent(eventName: String) {
        // The test expects exactly one entry under this tag, holding the toast text.
        Log.i("YandexMetrica", eventName)
    }
}
