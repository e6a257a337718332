package pl.zalnemex.app

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/** Opens a downloaded attachment in the system viewer the user picks; an alert when no app can open it. */
internal fun openAttachment(ctx: Context, att: AttachInfo) {
    val path = att.localPath ?: return
    val uri = FileProvider.getUriForFile(ctx, "pl.zalnemex.app.files", File(path))
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, att.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (view.resolveActivity(ctx.packageManager) == null) AppCore.alert.value = AppCore.str().noAppToOpen
    else ctx.startActivity(Intent.createChooser(view, AppCore.str().openChooser))
}
