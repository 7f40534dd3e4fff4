/*
 * Contract for UI elements that can be told to recompute whether they are shown.
 */
package de.priritor.yf_androie.config.items;

public interface DependingItem {

    public void updateVisibility();

}
