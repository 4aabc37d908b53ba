package com.evbetia.player.ui.transition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shared by a master slideshow and its slaves for one transition: once the master and every slave
 * have reported ready, each of them is told to run.
 */
public class TransitionMasterSlaveSync implements ITransitionMasterSlaveSync {

    private final List<ITransitionMasterSlave> parties = new ArrayList<>();
    private final Set<String> waiting = new HashSet<>();
    private boolean fired = false;

    public TransitionMasterSlaveSync(ITransitionMasterSlave master, List<ITransitionMasterSlave> slaves) {
        parties.add(master);
        if (slaves != null) {
            parties.addAll(slaves);
        }
        for (ITransitionMasterSlave party : parties) {
            waiting.add(party.getModelId());
        }
    }

    @Override
    public void onTransitionReady(String modelId) {
        synchronized (this) {
            waiting.remove(modelId);
            if (fired || !waiting.isEmpty()) {
                return;
            }
            fired = true;
        }
        for (ITransitionMasterSlave party : parties) {
            party.onExternalReady();
        }
    }
}
