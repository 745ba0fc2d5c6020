// Stand-in for androidx.appcompat's AlertDialog, which no registry here serves: its Builder is android.app.AlertDialog's.
package androidx.appcompat.app

import android.content.Context

class AlertDialog {
    class Builder(context: Context) : android.app.AlertDialog.Builder(context)
}
