/*
 * Holds ready-made composable lambdas, one nested object per subscription screen, each drawing a
 * single Spanish text label or a back-arrow icon. Because each lambda is a val on an object, it is
 * built once and the same instance is reused wherever it is passed as slot content.
 */
package pe.velveno.paymentagent.ui.screens.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletons {
  internal object SubscriptionPayScreenKt {
    internal val lambda_1: @Composable () -> Unit = {
      Text("Pagar suscripción")
    }

    /**
     * The contentDescription gives screen readers a spoken label for the icon.
     */
    internal val lambda_2: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }

    /**
     * The RowScope receiver means this lambda can only run inside a row-scoped content slot.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
      Text("Reintentar")
    }

    internal val lambda_4: @Composable () -> Unit = {
      Text("Nombre con el que pagarás")
    }

    /**
     * The three-character minimum appears here only as displayed text; nothing in this object
     * checks input.
     */
    internal val lambda_5: @Composable () -> Unit = {
      Text("Escríbelo tal como aparece en tu Yape o Plin — así el sistema reconoce tu pago solo. Mínimo 3 caracteres.")
    }
  }

  internal object SubscriptionResultScreenKt {
    /**
     * All five lambdas here take RowScope; lambda_2, lambda_3 and lambda_5 render identical text
     * as separate instances.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
      Text("Reintentar")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
      Text("Listo")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
      Text("Listo")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
      Text("Nueva solicitud")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
      Text("Listo")
    }
  }

  internal object SubscriptionScreenKt {
    internal val lambda_1: @Composable () -> Unit = {
      Text("Suscripción")
    }

    /**
     * Same icon and description as SubscriptionPayScreenKt.lambda_2, but a distinct instance.
     */
    internal val lambda_2: @Composable () -> Unit = {
      Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
      Text("Reintentar")
    }
  }
}
