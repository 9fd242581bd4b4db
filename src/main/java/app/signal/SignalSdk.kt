/*
 * Connects the app to a bound AIDL service in another package and forwards game info key/value
 * pairs to it, suspending callers until the binding is ready. sendGameInfo initializes the
 * environment once, works out and caches whether the service is supported, then runs the remote
 * call through checkConnection. checkConnection runs the call at once when bound; otherwise it
 * parks a continuation, starts binding and waits up to 5 seconds. The ServiceConnection registers
 * a log callback that pushes log state into LogConfig, then wakes every parked caller. release
 * unregisters that callback before unbinding.
 */
package app.signal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import app.sdk.log.Logger
import app.sdk.log.config.LogConfig
import app.sdk.signal.aidl.IAssistantCallback
import app.sdk.signal.aidl.ISignalService
import app.sdk.signal.util.RemoteCalls
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CopyOnWriteArrayList

object SignalSdk {

    /**
     * Remote binder, set on connect and cleared on disconnect; remote calls go through it with
     * safe calls, so a null service yields null.
     */
    private var service: ISignalService? = null

    /**
     * Falls back to 1 only when asInterface returned null; this object reads it only for logging.
     */
    private var serverVersionCode: Int = 0

    // Callers suspended until the service connection is established
    private var pendingContinuations = CopyOnWriteArrayList<CancellableContinuation<Unit?>>()

    /**
     * One shared connection object, so unbindService and a failed setup both release the same
     * binding that bindGameService made.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            val result = runCatching {
                SignalSdk.service = ISignalService.Stub.asInterface(service)
                serverVersionCode = SignalSdk.service?.versionCode ?: 1
                SignalSdk.service?.registerAssistantCallback(logCallback)
                // Set last, so isBound turns true only when every earlier step succeeded.
                isBound = true
            }
            Logger.debug(TAG, "onServiceConnected $result, serverVersionCode: $serverVersionCode")
            // A failed setup drops its binding, so the next bind connects anew.
            if (result.isFailure) runCatching { SignalEnvironment.appContext?.unbindService(this) }
            pendingContinuations.forEach { pendingContinuation ->
                // Removed one by one: a waiter added meanwhile is kept.
                pendingContinuations.remove(pendingContinuation)
                if (pendingContinuation.isActive) {
                    // A failed setup resumes waiters with null instead of an exception;
                    // withTimeoutOrNull then yields null and, with isBound false, checkConnection
                    // treats it like a timeout.
                    pendingContinuation.resumeWith(if (result.isSuccess) result else Result.success(null))
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            Logger.debug(TAG, "onServiceDisconnected")
            isBound = false
            service = null
        }
    }

    @Volatile
    private var isBound: Boolean = false

    @Volatile
    private var isInitialized: Boolean = false
    /**
     * Null means not yet determined; a null answer from the support check is stored as null, so
     * the check runs again on the next call.
     */
    private var isSupported: Boolean? = null

    private const val TAG = "SignalSdk"
    private val logCallback: IAssistantCallback.Stub = object : IAssistantCallback.Stub() {
        override fun onLogStateChange(isQELogOn: Boolean, isQELogOnMTK: Boolean) {
            Log.i(
                TAG,
                "onLogStateChange isQELogOn: $isQELogOn, isQELogOnMTK: $isQELogOnMTK"
            )
            LogConfig.update(isQELogOn, isQELogOnMTK)
        }
    }

    /**
     * Any exception from block becomes null, so callers cannot tell a failed call from a call that
     * returned null.
     */
    private fun <T> tryDoOnBind(block: () -> T): T? {
        return try {
            block()
        } catch (e: Exception) {
            Logger.error(TAG, "constructConnection tryDoOnBind error.", e)
            null
        }
    }

    private suspend fun <T> checkConnection(block: () -> T): T? {
        Logger.debug(TAG, "constructConnection isBind: $isBound")
        // Once support is known to be false, every remote call returns null without binding.
        if (isSupported == false) {
            Logger.info(TAG, "checkConnection isSupport is false!")
            return null
        }
        if (isBound) return tryDoOnBind(block)

        // The continuation is added before binding starts, so a connection that arrives at once
        // still finds its waiter. The timeout is 5000 ms.
        val connected = withTimeoutOrNull(5000) {
            suspendCancellableCoroutine<Unit?> {
                pendingContinuations.add(it)
                bindGameService()
            }
        }
        Logger.debug(TAG, "constructConnection connected: $connected, isBind: $isBound")
        // A null result with isBound true can occur when the binding completed by another path, so
        // the block still runs.
        if (connected == null && !isBound) {
            Logger.warn(TAG, "bind game signal service timeout!")
            return null
        }
        return tryDoOnBind(block)
    }

    private fun initContext(context: Context) {
        // Only the first context is used; later contexts are ignored.
        if (isInitialized) return
        SignalEnvironment.init(context)
        Logger.setPackageName(context.packageName)
        isInitialized = true
    }

    private fun isGameAppInstalled(context: Context?): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, which lands in the catch and
            // returns false.
            context?.packageManager?.getPackageInfo("com.oplus.games", 0) != null
        } catch (e: Exception) {
            Logger.warn(TAG, "isInstallAccApk Exception:$e")
            false
        }
    }

    private suspend fun initSupport(): Boolean {
        isSupported?.let { return it }
        val installGameApp = isGameAppInstalled(SignalEnvironment.appContext)
        isSupported = when {
            !installGameApp -> false
            else -> {
                checkConnection {
                    RemoteCalls.safeCall(TAG, "isSupport") { service?.isSupport() }
                }
            }
        }
        Logger.debug(TAG, "isSupport $isSupported, installAssApk: $installGameApp")
        // An undetermined result is reported as supported.
        return isSupported ?: true
    }

    fun bindGameService() {
        Log.d(TAG, "bindGameService isBind: $isBound")
        // When already bound, no new binding is requested.
        if (isBound) return
        val intent = Intent()
        intent.component = ComponentName(
            "com.oplus.games",
            "com.oplus.signal.SignalService"
        )
        intent.action = "android.intent.action.SignalSdk"
        val bundle = Bundle()
        // Sends an empty package name when the app context is not set.
        bundle.putString("package_name", SignalEnvironment.appContext?.packageName ?: "")
        bundle.putInt("aidl_version", 1)
        intent.putExtras(bundle)
        val result = runCatching {
            SignalEnvironment.appContext?.bindService(
                intent, serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
        Logger.debug(TAG, "bindGameService result: $result")
    }

    suspend fun release() {
        Logger.debug(TAG, "release isBind: $isBound")
        // The callback is unregistered first because that call needs the live binder, which
        // unbinding takes away.
        if (!isBound) return
        unregisterCallback()
        unbindService()
    }

    suspend fun sendGameInfo(
        context: Context,
        keyName: String,
        keyValue: String
    ): Unit? {
        Logger.debug(TAG, "sendGameInfo $keyName, json: $keyValue")
        initContext(context)
        initSupport()
        return checkConnection {
            RemoteCalls.safeCall(TAG, "sendGameInfo") {
                service?.sendGameInfo(keyName, keyValue)
            }
        }
    }

    fun unbindService() {
        Logger.debug(TAG, "unbindService isBind: $isBound")
        if (isBound) {
            RemoteCalls.safeCall(TAG, "unbindService") {
                SignalEnvironment.appContext?.unbindService(serviceConnection)
                // The flag is cleared only after unbindService returns; if it throws, isBound
                // stays true.
                isBound = false
            }
        }
    }

    suspend fun unregisterCallback() {
        checkConnection {
            RemoteCalls.safeCall(TAG, "unregisterAssistantCallback") {
                val unregistered = service?.unregisterAssistantCallback(logCallback)
                Logger.verbose(TAG, "unregisterAssistantCallback unregistered: $unregistered")
                unregistered
            }
        }
    }
}
