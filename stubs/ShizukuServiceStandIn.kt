// Stand-in for the Shizuku server app, which can't be had here: a binder that tests hand to the
// real library with Shizuku.onBinderReceived(). It answers what the library calls.
package dev.galletra.mastodonredirect

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import java.lang.reflect.Proxy
import kotlin.concurrent.thread
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.ShizukuApiConstants.*

private val bare = Proxy.newProxyInstance(IShizukuService::class.java.classLoader,
    arrayOf(IShizukuService::class.java)) { _, _, _ -> TODO() } as IShizukuService

// grantOnRequest: the user's answer when asked.
class ShizukuServiceStandIn(var granted: Boolean, var grantOnRequest: Boolean = granted) :
    IShizukuService.Stub(), IShizukuService by bare {
    @Volatile var answeredRequests = 0
    private lateinit var app: IShizukuApplication

    override fun asBinder() = this

    override fun attachApplication(application: IShizukuApplication, args: Bundle) {
        app = application
        app.bindApplication(Bundle().apply {
            putInt(BIND_APPLICATION_SERVER_VERSION, 13)
            putBoolean(BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    override fun checkSelfPermission() = granted

    override fun requestPermission(requestCode: Int) {
        granted = grantOnRequest
        // The real call is one-way: its answer arrives later, on a binder thread.
        thread {
            app.dispatchRequestPermissionResult(requestCode, Bundle().apply {
                putBoolean(REQUEST_PERMISSION_REPLY_ALLOWED, granted)
            })
            answeredRequests++
        }
    }

    override fun addUserService(conn: IShizukuServiceConnection, options: Bundle): Int {
        val component = options.getParcelable<ComponentName>(USER_SERVICE_ARG_COMPONENT)!!
        conn.connected(Class.forName(component.className).getConstructor().newInstance() as IBinder)
        return 0
    }
}
