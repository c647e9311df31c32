package com.bravevel.eqchart_rk_1.dialog;

/**
 * Fills and answers an InputSelectDialog.
 */
public interface InputListener {
    /**
     * Called each time the dialog builds its view, after its items were cleared. The listener sets
     * the title and the items through setTitle and setItem.
     */
    void onFillItems();

    /**
     * Receives the position of the tapped item. The dialog stays open; the caller dismisses it.
     */
    void onItemSelected(int position);
}
