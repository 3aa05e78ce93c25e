/*
 * Callable that launches MainActivity from the given context through an explicit intent.
 */
package lt.fenritro.quick.ui.nav

import android.content.Context
import android.content.Intent
import lt.fenritro.quick.MainActivity

internal class StartMainActivity(val ctx: Context) : () -> Unit { override fun invoke() = ctx.startActivity(Intent(ctx, MainActivity::class.java)) }
