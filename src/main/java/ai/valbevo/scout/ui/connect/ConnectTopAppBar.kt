/*
 * Top app bar whose title slot shows FindScoutTitle's fixed "Find Scout" text.
 */
package ai.valbevo.scout.ui.connect

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * The opt-in is needed because Material 3 marks TopAppBar experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectTopAppBar() = TopAppBar(title = { FindScoutTitle() })
