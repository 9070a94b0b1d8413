/*
 * Notified by the drag callback when a slide reaches its end.
 */
package com.lantara.driver.template.view;

public interface SlideViewDragListener {
    void onDragComplete();
    void onDragFailed();
}
