/*
 * Holds the Fleet screen's fixed UI pieces as singleton composable lambdas: a title, a back-arrow
 * icon, a label for a host and optional port, and a Connect label. Each is built once when the
 * object first initializes, so callers hand the same instance to their slots on every
 * recomposition.
 */
package ai.valbevo.scout.ui.fleet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

public object FleetScreenLambdas {
  // Each key identifies its lambda for the composer.
  internal val title: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1716938052, false, @Composable {
    Text(text = "Fleet")
  }) as Function2<Composer, Int, Unit>

  internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
      94928923, false, @Composable {
    // The content description "Back" is what screen readers announce for the arrow.
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }) as Function2<Composer, Int, Unit>

  internal val hostPortLabel: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1481823935, false, @Composable {
    Text(text = "Host[:port]")
  }) as Function2<Composer, Int, Unit>

  /**
   * Takes a RowScope receiver, matching a Material 3 button's content slot; the scope itself is
   * ignored.
   */
  internal val connectLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1844284119, false, @Composable { _: RowScope ->
    Text(text = "Connect")
  }) as Function3<RowScope, Composer, Int, Unit>
}
