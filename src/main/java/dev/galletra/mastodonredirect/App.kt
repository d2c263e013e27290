/*
 * Queues commands for the Shizuku user service until that service is bound, then runs them on it.
 * postShizukuCommand runs a command at once when a service is held; otherwise it adds the command
 * to pending and asks Shizuku to bind UserService in a process with the "service" suffix.
 * onServiceConnected stores the service and drains pending under the same lock. Disconnection
 * clears the service, so the next command binds again.
 */
package dev.galletra.mastodonredirect

import android.app.Application
import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import rikka.shizuku.Shizuku

class App : Application() {
    private var service: IUserService? = null
    /**
     * Also serves as the lock that guards service.
     */
    private val pending = mutableListOf<(IUserService) -> Unit>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            val bound = IUserService.Stub.asInterface(binder)
            // The copy is taken and cleared inside the lock but run outside it, so slow binder
            // calls don't block other threads that are posting commands.
            synchronized(pending) { service = bound; pending.toList().also { pending.clear() } }.forEach { it(bound) }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            synchronized(pending) { service = null }
        }
    }

    // Runs the command on the user service, binding it first when needed.
    fun postShizukuCommand(command: (IUserService) -> Unit) {
        // The check and the enqueue share one lock, so a connection that lands between them can't
        // miss the command.
        val bound = synchronized(pending) { service.also { if (it == null) pending += command } }
        if (bound != null) return command(bound)
        // The command is already queued and runs from onServiceConnected.
        Shizuku.bindUserService(
            Shizuku.UserServiceArgs(ComponentName(this, UserService::class.java)).processNameSuffix("service"),
            connection
        )
    }
}
