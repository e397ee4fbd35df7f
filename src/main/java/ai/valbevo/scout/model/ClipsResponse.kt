/*
 * Wraps a list of clip metadata entries under a single clips key.
 */
package ai.valbevo.scout.model

data class ClipsResponse(val clips: List<ClipMeta>)
