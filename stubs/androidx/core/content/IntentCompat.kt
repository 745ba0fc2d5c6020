// Stand-in for androidx.core's IntentCompat, which no registry here serves: hands on to Intent.getParcelableExtra.
package androidx.core.content

import android.content.Intent

object IntentCompat {
    fun <T> getParcelableExtra(intent: Intent, name: String?, clazz: Class<T>): T? = intent.getParcelableExtra(name, clazz)
}
