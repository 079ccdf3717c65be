/*
 * Keeps undo and redo stacks of whole block lists, each holding at most twenty snapshots. record
 * stores the state from before an edit and empties the redo stack. undo and redo each push the
 * caller's current state onto the opposite stack and return the newest saved state, which the
 * caller is expected to apply.
 */
package com.zendanix.editor;

import com.zendanix.building.BlockData;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Optional;

/** Bounded undo/redo stack of complete block snapshots. */
public final class EditHistory {
    private static final int LIMIT = 20;
    private final ArrayDeque<List<BlockData>> past = new ArrayDeque<>();
    private final ArrayDeque<List<BlockData>> future = new ArrayDeque<>();

    public void record(List<BlockData> before) {
        push(past, before);
        future.clear();
    }

    public Optional<List<BlockData>> undo(List<BlockData> current) {
        if (past.isEmpty()) {
            return Optional.empty();
        }
        push(future, current);
        return Optional.of(past.removeLast());
    }

    public Optional<List<BlockData>> redo(List<BlockData> current) {
        if (future.isEmpty()) {
            return Optional.empty();
        }
        push(past, current);
        return Optional.of(future.removeLast());
    }

    public boolean canUndo() {
        return !past.isEmpty();
    }

    public boolean canRedo() {
        return !future.isEmpty();
    }

    private static void push(ArrayDeque<List<BlockData>> stack, List<BlockData> state) {
        // When a stack is full, its oldest snapshot is dropped so the newest can be added.
        if (stack.size() == LIMIT) {
            stack.removeFirst();
        }
        // Stores an unmodifiable copy, so later changes to the caller's list do not alter the
        // history.
        stack.addLast(List.copyOf(state));
    }
}
