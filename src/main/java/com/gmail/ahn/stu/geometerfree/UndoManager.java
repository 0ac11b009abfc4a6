/*
 * Keeps one shared pair of Action stacks behind static methods. addAction pushes onto the undo
 * stack and empties the redo stack, so a new action discards the redo history. undo and redo each
 * move the top action to the other stack and pass it to G.uiManager.
 */
package com.gmail.ahn.stu.geometerfree;

import java.util.ArrayDeque;

class UndoManager {
	private ArrayDeque<Action> undoStack;
	private ArrayDeque<Action> redoStack;

	private static UndoManager instance = new UndoManager();

	private UndoManager() {
		undoStack = new ArrayDeque<>();
		redoStack = new ArrayDeque<>();
	}

	static void reset() {
		instance.undoStack.clear();
		instance.redoStack.clear();
	}

	static boolean canUndo() {
		return !instance.undoStack.isEmpty();
	}

	static boolean canRedo() {
		return !instance.redoStack.isEmpty();
	}

	static void addAction(Action action) {
		instance.undoStack.push(action);
		instance.redoStack.clear();
		G.uiManager.syncUndoRedo();
	}

	static void undo() {
		if (!instance.undoStack.isEmpty()) {
			Action action = instance.undoStack.pop();
			instance.redoStack.push(action);
			G.uiManager.undo(action);
		}
	}

	static void redo() {
		if (!instance.redoStack.isEmpty()) {
			Action action = instance.redoStack.pop();
			instance.undoStack.push(action);
			G.uiManager.redo(action);
		}
	}
}
