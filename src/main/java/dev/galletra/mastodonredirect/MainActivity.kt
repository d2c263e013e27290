/*
 * Declares an activity whose behavior is entirely inherited from BaseActivity, adding no members.
 */
package dev.galletra.mastodonredirect

import dev.galletra.shared.BaseActivity

class MainActivity : BaseActivity()
