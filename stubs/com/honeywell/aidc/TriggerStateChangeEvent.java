// Stand-in for the Honeywell scan engine SDK (com.honeywell.aidc), which only exists on the
// device: a press or release of the scan trigger, sent by the imager to its listeners.
package com.honeywell.aidc;

import java.util.EventObject;

public class TriggerStateChangeEvent extends EventObject {

    private final boolean state;

    public TriggerStateChangeEvent(Object source, boolean state) {
        super(source);
        this.state = state;
    }

    public boolean getState() {
        return state;
    }
}
