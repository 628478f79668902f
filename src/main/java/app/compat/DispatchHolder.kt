package app.compat

import request.ServiceRequest

import identity.StatusCallback
import identity.FetchRoomBlock
import identity.FontEntry
import identity.IdRequest
import identity.IdentityProxy
import identity.PanelType
import identity.ParcelHelper
import identity.ResultCallbackStub
import identity.SettingsTab

import remote.CropState
import remote.RemoteClient
import remote.RemoteProxy
import remote.RemoteService

import viewcompat.RemoveMemberBlock
import viewcompat.LayoutHelper
import viewcompat.ResultCallback
import viewcompat.ContentBuilder
import viewcompat.ContentCompat
import viewcompat.ContentInfoHelper
import viewcompat.ContentInfoWrapper
import viewcompat.InsetsListener

import accessibility.AccessibilityHost
import accessibility.NodeInfo
import accessibility.NodeProvider

import sheet.AppDialog
import sheet.EdgeCallback

import swipe.DismissHandler

import tasks.TaskSource

import text.StringHelper

import textview.TextViewHelper

import viewmodel.ModelExtras
import viewmodel.ModelInitializer

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IInterface
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.O_2
import androidx.lifecycle.S_2
import androidx.lifecycle.V_2
import androidx.profileinstaller.ProfileInstallReceiver

import app.ui.EditTextHelper

import profile.ResultListener

import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior

import menu.CascadingPopup
import menu.HoverRunnable
import menu.MenuEntry
import menu.MenuInfo
import menu.MenuModel

import widget.HoverListener

import java.io.IOException
import java.util.ArrayDeque
import java.util.ArrayList

import auth.IntentRequest
import auth.SaveRequest
import auth.SignInRequest

/**
 * One class stands in for many roles; kind picks the active role and payload holds that role's
 * state, so each method casts payload to the type its role needs and fails with ClassCastException
 * when called under another kind.
 */
open class DispatchHolder : RemoteCall, ContentBuilder, ContentCompat, AccessibilityHost, InsetsListener, DismissHandler, V_2,
    ResultListener, com.google.android.gms.common.internal.b_2, com.google.android.gms.common.internal.c_2, HoverListener {
    @JvmField
    var payload: Any? = null

    /** Selects which of the behaviours sharing this class is active. */
    @JvmField
    val kind: Int

    /**
     * The client argument is not kept; only the operation and the kind are stored.
     */
    constructor(client: GoogleApi, op: AbstractSafeParcelable, kind: Int) {
        this.kind = kind
        this.payload = op
    }

    override fun getWrapped(): ContentInfo? {
        return payload as ContentInfo
    }

    fun getAlternateSection(section: Int): NodeInfo? {
        return null
    }

    override fun getSource(): Int {
        return (payload as ContentInfo).getSource()
    }

    /**
     * Returns a fresh O_2 when any initializer's modelClass equals the requested class; if none
     * match it throws instead of returning null.
     */
    override fun l(modelClass: Class<*>, extras: ModelExtras): S_2 {
        var viewModel: O_2? = null
        val v = payload as Array<ModelInitializer>
        // The loop does not stop at the first match, so duplicate initializers for one class still
        // yield a single new instance.
        for (initializer in v) {
            if (initializer.modelClass.equals(modelClass)) {
                viewModel = O_2()
            }
        }
        if (viewModel != null) {
            return viewModel
        } else {
            throw IllegalArgumentException("No initializer set for given class " + modelClass.name)
        }
    }

    override fun getFlags(): Int {
        return (payload as ContentInfo).getFlags()
    }

    override fun setLinkUri(uri: Uri) {
        ContentInfoHelper.setLinkUri(payload as ContentInfo.Builder, uri)
    }

    /**
     * Offsets the child by its full width so it sits fully off screen and makes it transparent;
     * nothing is changed when behavior.v rejects the view.
     */
    override fun dismissView(child: View): Boolean {
        val behavior = payload as SwipeDismissBehavior<*>
        val shouldDismiss = behavior.v(child)
        if (!shouldDismiss) {
            return false
        }
        val viewTags = ResultCallback.viewTags
        // A layout direction of 1 is right-to-left, which flips what "start" and "end" mean on
        // screen.
        val isRtl = LayoutHelper.getLayoutDirection(child) == 1
        val swipeDirection = behavior.d
        val directionMultiplier: Int
        if ((swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl) || (swipeDirection == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl)) {
            // Dismiss toward the left
            directionMultiplier = -1
        } else {
            // Dismiss toward the right
            directionMultiplier = 1
        }
        // With a width of 300, the view moves 300 pixels right or 300 pixels left.
        val outOfScreenX: Int = directionMultiplier * child.getWidth()
        child.offsetLeftAndRight(outOfScreenX)
        child.setAlpha(0f)
        return true
    }

    override fun setExtras(extras: Bundle?) {
        ContentInfoHelper.setExtras(payload as ContentInfo.Builder, extras)
    }

    /**
     * Each insets pass replaces the sheet's edge callback, so the old one is removed first;
     * otherwise stale callbacks would keep running with outdated insets.
     */
    override fun onApplyWindowInsets(view: View, insets: RemoveMemberBlock): RemoveMemberBlock {
        val dialog = payload as AppDialog
        val previousCallback: EdgeCallback? = dialog.edgeCallback
        if (previousCallback != null) {
            dialog.behavior.W.remove(previousCallback)
        }
        val newCallback = EdgeCallback(
            dialog.container,
            insets
        )
        dialog.edgeCallback = newCallback
        newCallback.attachWindow(dialog.getWindow())
        val bottomSheetBehavior: BottomSheetBehavior<*> = dialog.behavior
        val callback: EdgeCallback? = dialog.edgeCallback
        val callbacks = bottomSheetBehavior.W
        // The contains check keeps a callback from being registered twice when insets are applied
        // repeatedly.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
        return insets
    }

    override fun setFlags(flags: Int) {
        ContentInfoHelper.setFlags(payload as ContentInfo.Builder, flags)
    }

    fun getSection(section: Int): NodeInfo? {
        return null
    }

    /**
     * Maps the installer result code to a readable name for logging and then forwards the code to
     * the receiver; unknown codes get an empty name.
     */
    override fun onResultReceived(resultCode: Int, resultObj: Any?) {
        val resultCodeDebugCode: String
        when (resultCode) {
            6 -> {
                resultCodeDebugCode = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            }

            1 -> {
                resultCodeDebugCode = "RESULT_INSTALL_SUCCESS"
            }

            2 -> {
                resultCodeDebugCode = "RESULT_ALREADY_INSTALLED"
            }

            3 -> {
                resultCodeDebugCode = "RESULT_UNSUPPORTED_ART_VERSION"
            }

            4 -> {
                resultCodeDebugCode = "RESULT_NOT_WRITABLE"
            }

            5 -> {
                resultCodeDebugCode = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            }

            11 -> {
                resultCodeDebugCode = "RESULT_DELETE_SKIP_FILE_SUCCESS"
            }

            10 -> {
                resultCodeDebugCode = "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            }

            8 -> {
                resultCodeDebugCode = "RESULT_PARSE_EXCEPTION"
            }

            7 -> {
                resultCodeDebugCode = "RESULT_IO_EXCEPTION"
            }

            else -> resultCodeDebugCode = ""
        }
        // Only codes 6, 7 and 8 are logged as errors, and resultObj is passed along as the
        // Throwable, so it must be null or a Throwable for those codes.
        if (resultCode == 8
            || resultCode == 7
            || resultCode == 6
        ) {
            Log.e("ProfileInstaller", resultCodeDebugCode, resultObj as Throwable?)
        }
        (payload as ProfileInstallReceiver).setResultCode(resultCode)
    }

    /**
     * Sends one binder request per kind; argument1 is the connected client and argument2 the task
     * source that the result callback completes.
     */
    override fun accept(argument1: Any?, argument2: Any?) {
        when (kind) {
            0 -> {
                val request = payload as ServiceRequest
                val client = argument1 as RemoteClient
                val source = argument2 as TaskSource
                val callback = CallbackBinder(source)
                val service: RemoteProxy = client.getService() as RemoteService
                val data = Parcel.obtain()
                // The interface token must come first so the remote side accepts the transaction;
                // the 1 written before the request marks that a non-null parcelable follows.
                data.writeInterfaceToken(service.descriptor)
                val tag = CropState.classTag
                data.writeStrongBinder(callback)
                data.writeInt(1)
                request.writeToParcel(data, 0)
                val reply = Parcel.obtain()
                // Both parcels are recycled even when transact or readException throws, so the
                // pool is not leaked on remote failure.
                try {
                    service.remote.transact(1, data, reply, 0)
                    reply.readException()
                } finally {
                    data.recycle()
                    reply.recycle()
                }
            }

            2 -> {
                val client = argument1 as FontEntry
                val source = argument2 as TaskSource
                val result: IInterface = ResultCallbackStub(0, source)
                val service: IdentityProxy = client.getService() as PanelType
                val request = payload as SaveRequest
                val data = service.obtainParcel()
                val tag = ParcelHelper.classTag
                data.writeStrongBinder(result.asBinder())
                ParcelHelper.writeParcelable(data, request)
                // The number passed to sendRequest selects the remote method, and the int given to
                // ResultCallbackStub tells the callback which reply shape to expect; each branch
                // keeps these paired.
                service.sendRequest(2, data)
            }

            3 -> {
                val request = payload as IdRequest
                val client = argument1 as FetchRoomBlock
                val source = argument2 as TaskSource
                val result: IInterface = StatusCallback(source)
                val service: IdentityProxy = client.getService() as SettingsTab
                val id = request.id
                val data = service.obtainParcel()
                val tag = ParcelHelper.classTag
                data.writeStrongBinder(result.asBinder())
                data.writeString(id)
                service.sendRequest(2, data)
            }

            4 -> {
                val client = argument1 as FetchRoomBlock
                val source = argument2 as TaskSource
                val result: IInterface = ResultCallbackStub(1, source)
                val service: IdentityProxy = client.getService() as SettingsTab
                val request = payload as SignInRequest
                val data = service.obtainParcel()
                val tag = ParcelHelper.classTag
                data.writeStrongBinder(result.asBinder())
                ParcelHelper.writeParcelable(data, request)
                service.sendRequest(1, data)
            }

            else -> {
                val client = argument1 as FetchRoomBlock
                val source = argument2 as TaskSource
                val result: IInterface = ResultCallbackStub(2, source)
                val service: IdentityProxy = client.getService() as SettingsTab
                val request = payload as IntentRequest
                val data = service.obtainParcel()
                val tag = ParcelHelper.classTag
                data.writeStrongBinder(result.asBinder())
                ParcelHelper.writeParcelable(data, request)
                service.sendRequest(3, data)
            }
        }
    }

    override fun getData(): ClipData {
        return (payload as ContentInfo).getClip()
    }

    /**
     * Clears any pending hover action, then schedules the one for this menu 200 ms later so a
     * quick pass over items does not open submenus.
     */
    override fun onItemHoverEnter(frag: MenuModel, item: MenuEntry) {
        val host = payload as CascadingPopup
        val handler: Handler = host.handler
        handler.removeCallbacksAndMessages(null)
        val mFragmentStack: ArrayList<*> = host.menuInfos
        val size = mFragmentStack.size
        var index = -1
        for (i in 0 until size) {
            // Menus are matched by identity, not equality.
            if (frag === (mFragmentStack.get(i) as MenuInfo).menu) {
                index = i
                break
            }
        }
        if (index == -1) {
            // The menu is not among the shown ones.
            return
        }
        var nextFrag: MenuInfo? = null
        if (index + 1 < mFragmentStack.size) {
            nextFrag = mFragmentStack.get(index + 1) as MenuInfo
        }
        // frag is the message token, so onItemHoverExit can cancel only this menu's pending
        // action.
        handler.postAtTime(
            HoverRunnable(
                this,
                nextFrag, item,
                frag
            ), frag,
            SystemClock.uptimeMillis() + 200
        )
    }

    override fun onItemHoverExit(frag: MenuModel, item: MenuItem?) {
        val host = payload as CascadingPopup
        host.handler.removeCallbacksAndMessages(frag)
    }

    /**
     * Builds the platform ContentInfo and wraps it in a new kind 9 holder.
     */
    override fun build(): ContentInfoWrapper {
        return ContentInfoWrapper(
            DispatchHolder(
                (payload as ContentInfo.Builder).build()
            )
        )
    }

    fun handleCommand(section: Int, start: Int, alternateCommands: Bundle?): Boolean {
        return false
    }

    /**
     * Fails when any scope is still open, meaning a data item was started but not finished.
     */
    @Throws(IOException::class)
    fun checkComplete() {
        val stack = payload as ArrayDeque<*>
        if (!stack.isEmpty()) {
            val message = "data item not completed, stackSize: " + stack.size + " scope: " + peekScope()
            throw IOException(message)
        }
    }

    /**
     * Scopes -1 and -2 are reported as -2 in the error; any other mismatch returns without
     * complaint.
     */
    @Throws(IOException::class)
    fun checkScope(expected: Long) {
        var scope = peekScope()
        if (scope != expected) {
            if (scope != -1L) {
                if (scope != -2L) {
                    return
                }
                scope = -2L
            }
            val message = "expected non-string scope or scope " + expected + " but found " + scope
            throw IOException(message)
        }
    }

    /**
     * Returns the scope on top of the stack, or zero when the stack is empty.
     */
    fun peekScope(): Long {
        val stack = payload as ArrayDeque<*>
        if (stack.isEmpty()) {
            return 0L
        }
        return stack.peek() as Long
    }

    override fun toString(): String {
        when (kind) {
            9 -> return "ContentInfoCompat" + "{" + (payload as ContentInfo) + "}"
            11 -> return StringHelper.appendAndClose(StringBuilder("<"), payload as String, '>')
            else -> return super.toString()
        }
    }

    constructor(value: Any?, kind: Int) {
        this.kind = kind
        this.payload = value
    }

    constructor(initializers: Array<ModelInitializer>) {
        kind = 19
        payload = initializers
    }

    constructor(view: TextView) {
        kind = 18
        payload = TextViewHelper(view)
    }

    constructor(text: EditText) {
        kind = 17
        payload = EditTextHelper(text)
    }

    /**
     * Only kinds 6 and 10 create a payload here; every other kind starts with a null payload.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            // Kind 6 uses payload as the scope stack read by peekScope, checkScope and
            // checkComplete.
            6 -> payload = ArrayDeque<Long>(16)
            10 -> payload = NodeProvider(this)
            else -> {}
        }
    }

    constructor(platform: ContentInfo) {
        this.kind = 9
        this.payload = platform
    }

    constructor(data: ClipData, source: Int) {
        kind = 8
        payload = ContentInfoHelper.createBuilder(data, source)
    }
}
