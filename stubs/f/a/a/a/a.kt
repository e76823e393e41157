/*
 * Stand-in for an obfuscated, production-only SDK initialiser that the code calls as
 * f.a.a.a.a.f(context). Which library it is can't be told from the call, so this plain stand-in
 * keeps the name and does nothing.
 */
package f.a.a.a

import android.content.Context

object a {
    @JvmStatic
    fun f(context: Context) = Unit
}
