/*
 * Extracts movable content for a set of state references out of this state's slot table into a map
 * keyed by reference. Only references whose anchors this table owns are kept, and they are sorted
 * by group index. One writer then walks forward through the table: for each reference it closes
 * finished groups, opens the parent group and advances to the reference's group before extracting
 * it. On success the writer is closed with true; if any step throws, it is closed with false and
 * the exception is rethrown.
 */
package androidx.compose.runtime

import androidx.compose.runtime.collection.sortedBy
import r.MutableObjectList
import r.MutableScatterMap
import r.ObjectList
import r.ScatterMap
import r.emptyScatterMap

/**
 * Movable content state from which the movable content slots are moved.
 */
@InternalComposeApi
class MovableContentState(internal val slotTable: SlotTable) {

    internal fun extractNestedStates(
        applier: Applier<*>,
        referencesToExtract: ObjectList<MovableContentStateReference>
    ): ScatterMap<MovableContentStateReference, Any> {
        // Only references anchored in this slot table can be extracted.
        val referencesInState =
            if (referencesToExtract.any { !slotTable.ownsAnchor(it.anchor) }) {
                // A filtered copy is built only when at least one anchor belongs to another table;
                // otherwise the input list is reused as is.
                val owned = MutableObjectList<MovableContentStateReference>()
                referencesToExtract.forEach { if (slotTable.ownsAnchor(it.anchor)) owned.add(it) }
                owned
            } else {
                referencesToExtract
            }
        // The writer only moves forward, so references must be visited in index order; for
        // example, anchors at groups 40 and 12 are handled as 12 and then 40.
        val sortedReferences = referencesInState.sortedBy { slotTable.anchorIndex(it.anchor) }
        // With nothing to extract, the writer is never opened.
        if (sortedReferences.isEmpty()) return emptyScatterMap()

        val map = MutableScatterMap<MovableContentStateReference, Any>()
        val writer = slotTable.openWriter()

        try {
            fun closeToGroupContaining(group: Int) {
                // A group whose end is at or before the target cannot contain it, so groups are
                // closed until one spans the target or the root is reached (parent below zero).
                while (writer.parent >= 0 && writer.currentGroupEnd <= group) {
                    writer.skipToGroupEnd()
                    writer.endGroup()
                }
            }

            fun openParent(parent: Int) {
                closeToGroupContaining(parent)
                while (writer.currentGroup != parent && !writer.isGroupEnd) {
                    // If the parent lies before nextGroup, the current sibling contains it and is
                    // entered; otherwise the whole sibling is skipped. For example, at group 5
                    // with nextGroup 9, a parent of 7 enters group 5, while a parent of 10 skips
                    // ahead to 9.
                    if (parent < writer.nextGroup) writer.startGroup() else writer.skipGroup()
                }
                // Running out of siblings without landing on the parent means the anchors do not
                // match the table's group structure.
                if (writer.currentGroup != parent) {
                    composeImmediateRuntimeError("Unexpected slot table structure")
                }
                writer.startGroup()
            }

            sortedReferences.forEach { reference ->
                val anchor = reference.anchor
                val index = writer.anchorIndex(anchor)
                val parentIndex = writer.parent(index)

                closeToGroupContaining(parentIndex)
                openParent(parentIndex)
                // Moves from the current child position within the opened parent to the
                // reference's own group.
                writer.advanceBy(index - writer.currentGroup)

                map[reference] =
                    extractMovableContentAtCurrent(
                        reference.composition,
                        reference,
                        writer,
                        applier
                    )
            }
            // Int.MAX_VALUE is past every group end, so every open group is closed back to the
            // root.
            closeToGroupContaining(Int.MAX_VALUE)
        } catch (e: Throwable) {
            writer.close(false)
            throw e
        }
        writer.close(true)
        return map
    }
}
