// Part of the phone stand-in (not part of this project): the device's video side. The device has a front and a back
// camera (Robolectric's, which give no frames), and, as its window manager does, gives each SurfaceView on the screen a
// surface while it is shown and takes it back when it goes.
package pl.zalnemex.phone

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowSurfaceView

/** Adds the device's cameras, a front one and a back one with 4× digital zoom, unless [ctx]'s CameraManager has some. */
fun addCameras(ctx: Context) {
    val cm = ctx.getSystemService(CameraManager::class.java)!!
    if (cm.cameraIdList.isNotEmpty()) return
    listOf(CameraCharacteristics.LENS_FACING_FRONT, CameraCharacteristics.LENS_FACING_BACK).forEachIndexed { i, facing ->
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(ch).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        shadowOf(cm).addCamera("$i", ch)
    }
}

/** The surfaces of the SurfaceViews on the screen. */
class Surfaces {
    /** Each shown SurfaceView's surface, in the order they were shown. */
    val given = LinkedHashMap<SurfaceView, Surface>()

    /** Gives each newly shown SurfaceView a surface (surfaceCreated) and takes it from each one gone (surfaceDestroyed). */
    fun update() {
        val shown = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.map { g.getRootView(it) } }.flatMap(::surfaceViews)
        shown.filter { it !in given }.forEach { v ->
            val s = Surface(SurfaceTexture(false))
            given[v] = s
            // No surfaceChanged follows, though a device always calls it at least once after
            // surfaceCreated, with the format and size.
            callbacks(v).forEach { it.surfaceCreated(holder(s)) }
        }
        (given.keys - shown.toSet()).forEach { v ->
            val s = given.remove(v)!!
            callbacks(v).forEach { it.surfaceDestroyed(holder(s)) }
            s.release()
        }
    }

    private fun surfaceViews(v: View): List<SurfaceView> = when (v) {
        is SurfaceView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { surfaceViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun callbacks(v: SurfaceView) = shadowOf(v).fakeSurfaceHolder.callbacks.toList()

    /** Robolectric's holder has no surface; this one holds [s]. */
    private fun holder(s: Surface) = object : ShadowSurfaceView.FakeSurfaceHolder() { override fun getSurface() = s }
}
