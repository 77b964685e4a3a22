// Stand-in for the OpenCard Framework's EventGenerator: hands card events to the CT listeners.
package opencard.core.event;

import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide list of CT listeners. Events go synchronously to the listeners registered when the
 * event is posted; a listener's CardTerminalException is logged and the next listener still runs.
 */
public final class EventGenerator {

    private static final Logger logger = LoggerFactory.getLogger(EventGenerator.class);
    private static final EventGenerator generator = new EventGenerator();

    private final CopyOnWriteArrayList<CTListener> listeners = new CopyOnWriteArrayList<>();

    private EventGenerator() {
    }

    public static EventGenerator getGenerator() {
        return generator;
    }

    /** Adds the listener unless it is already registered. */
    public void addCTListener(CTListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeCTListener(CTListener listener) {
        listeners.remove(listener);
    }

    public void removeAllCTListener() {
        listeners.clear();
    }

    public void notifyCardInserted(CardTerminalEvent event) {
        notify(event, true);
    }

    public void notifyCardRemoved(CardTerminalEvent event) {
        notify(event, false);
    }

    private void notify(CardTerminalEvent event, boolean inserted) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners may (un)register here.
        for (CTListener listener : listeners) {
            try {
                if (inserted) {
                    listener.cardInserted(event);
                } else {
                    listener.cardRemoved(event);
                }
            } catch (CardTerminalException e) {
                logger.warn("CT listener failed", e);
            }
        }
    }
}
