/*
 * Holds fixed composable lambdas, each drawing one Spanish Text label in a RowScope, for example
 * as button row content; because each is a val on an object, one lambda instance per label is
 * reused wherever it is passed.
 */
package pe.velveno.paymentagent.ui.screens.settings.printer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsPrinterSetup {
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(text = "Quitar")
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text(text = "Cancelar")
  }

  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(text = "Atrás")
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = {
    Text(text = "Actualizar lista")
  }

  /**
   * The 80 mm and 58 mm lambdas only render label text; no paper width value is stored here.
   */
  internal val lambda_5: @Composable RowScope.() -> Unit = {
    Text(text = "80 mm")
  }

  internal val lambda_6: @Composable RowScope.() -> Unit = {
    Text(text = "58 mm")
  }

  internal val lambda_7: @Composable RowScope.() -> Unit = {
    Text(text = "Imprimir prueba")
  }

  /**
   * The lambdas from here on hold only the answer text; what each answer triggers is set where the
   * lambda is used.
   */
  internal val lambda_8: @Composable RowScope.() -> Unit = {
    Text(text = "Sí, salió completo")
  }

  internal val lambda_9: @Composable RowScope.() -> Unit = {
    Text(text = "No, quedó texto dentro")
  }

  internal val lambda_10: @Composable RowScope.() -> Unit = {
    Text(text = "Sale demasiado papel en blanco")
  }
}
