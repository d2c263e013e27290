package dev.galletra.mastodonredirect

// Runs in Shizuku's process, as the shell user.
class UserService : IUserService.Stub() {
    // Approves every web-link domain that the package declares.
    override fun verifyLinks(packageName: String) {
        ProcessBuilder("pm", "set-app-links", "--package", packageName, "2", "all").start().waitFor()
    }
}
