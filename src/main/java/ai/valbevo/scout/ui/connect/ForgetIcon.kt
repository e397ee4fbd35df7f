/*
 * Close (X) icon whose content description "Forget" is what accessibility services announce.
 */
package ai.valbevo.scout.ui.connect

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun ForgetIcon() = Icon(Icons.Filled.Close, contentDescription = "Forget")
