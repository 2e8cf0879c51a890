// Stand-in for the vendor SDK's event handler interface: the engine reports events and asks blocking questions through it.
package com.actmobile.dash.actclient;

public interface IActEventHandler {
    void actEvent(int eventType);

    String actBlockingEvent(int eventType);
}
