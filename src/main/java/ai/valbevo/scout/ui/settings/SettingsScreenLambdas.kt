/*
 * Holds the Settings screen's fixed UI pieces as singleton composable lambdas: a title, a
 * back-arrow icon and a label for configuring behaviors. They are created once at object
 * initialization and cast to plain function types, so screens can pass them straight into slot
 * parameters.
 */
package ai.valbevo.scout.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

public object SettingsScreenLambdas {
  // Each key identifies its lambda for the composer.
  internal val title: Function2<Composer, Int, Unit> = composableLambdaInstance(
      451733421, false, @Composable {
    Text(text = "Settings")
  }) as Function2<Composer, Int, Unit>

  internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
      1006661614, false, @Composable {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
  }) as Function2<Composer, Int, Unit>

  /**
   * Row-scoped like a button's content, with the receiver unused; the label text ends in a
   * right-arrow character.
   */
  internal val configureBehaviorsLabel: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(-1824086103, false, @Composable { _: RowScope ->
    Text(
        text = "Configure behaviors \u2192"
      )
  }) as Function3<RowScope, Composer, Int, Unit>
}
