/*
 * Receives, through handleEvent, the PopupMenu that raised an event.
 */
package evdenix;

interface Listener {
    void handleEvent(final PopupMenu source);
}
