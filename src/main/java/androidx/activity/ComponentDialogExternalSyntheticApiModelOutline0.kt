/*
 * Groups static wrappers that each build or read one Android platform object (camera2 output,
 * stream and session configurations, an inspector exception, a dialog's back dispatcher) or set a
 * Configuration's color mode, so Java callers reach them as plain static methods. The methods
 * share no state and need no call order; each result comes straight from the constructor, cast or
 * property it wraps.
 */
package androidx.activity

import android.content.res.Configuration
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.params.MultiResolutionStreamInfo
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.util.Size
import android.view.Surface
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.concurrent.Executor

/**
 * Outlined calls into platform APIs that are newer than the minimum SDK.
 */
object ComponentDialogExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun newMultiResolutionStreamInfo(width: Int, height: Int, physicalCameraId: String): MultiResolutionStreamInfo {
        return MultiResolutionStreamInfo(width, height, physicalCameraId)
    }

    @JvmStatic
    fun newOutputConfiguration(format: Int, size: Size): OutputConfiguration {
        return OutputConfiguration(format, size)
    }

    @JvmStatic
    fun <T> newOutputConfiguration(size: Size, klass: Class<T>): OutputConfiguration {
        // No Surface is passed here; the configuration is tied only to a size and a consumer
        // class.
        return OutputConfiguration(size, klass)
    }

    @JvmStatic
    fun newOutputConfiguration(surface: Surface): OutputConfiguration {
        return OutputConfiguration(surface)
    }

    @JvmStatic
    fun newSessionConfiguration(
        sessionType: Int,
        outputs: List<OutputConfiguration>,
        executor: Executor,
        stateCallback: CameraCaptureSession.StateCallback
    ): SessionConfiguration {
        // The session's state callbacks are delivered on the given executor.
        return SessionConfiguration(sessionType, outputs, executor, stateCallback)
    }

    @JvmStatic
    fun newUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun toOnBackInvokedCallback(obj: Any?): OnBackInvokedCallback? {
        // A null argument returns null, while a non-null object that is not an
        // OnBackInvokedCallback throws ClassCastException.
        return obj as OnBackInvokedCallback?
    }

    @JvmStatic
    fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
        return dialog.onBackInvokedDispatcher
    }

    @JvmStatic
    fun noOp() {
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Mutates the caller's Configuration in place rather than returning a changed copy.
        configuration.colorMode = colorMode
    }

    @JvmStatic
    fun noOpMarker() {
    }

    @JvmStatic
    fun noOpPlaceholder() {
    }
}
