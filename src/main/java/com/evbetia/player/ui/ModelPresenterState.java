package com.evbetia.player.ui;

import com.evbetia.player.ui.transition.ITransitionable;

/**
 * Prepared and suspended latches of a presenter for one transition. A listener set after its state
 * was reached is called at once; one set before is called when the state is reached. Each listener
 * is called once.
 */
public class ModelPresenterState {

    private final ITransitionable owner;
    private boolean prepared;
    private boolean suspended;
    private ITransitionable.OnPrepareListener onPreparedListener;
    private ITransitionable.OnSuspendListener onSuspendedListener;

    public ModelPresenterState(ITransitionable owner) {
        this.owner = owner;
    }

    public void setOnPreparedListener(ITransitionable.OnPrepareListener listener) {
        synchronized (this) {
            onPreparedListener = listener;
        }
        firePrepared();
    }

    public void setOnSuspendedListener(ITransitionable.OnSuspendListener listener) {
        synchronized (this) {
            onSuspendedListener = listener;
        }
        fireSuspended();
    }

    /**
     * The presenter is ready to come in.
     */
    public void onPrepared() {
        setPrepared(true);
        firePrepared();
    }

    /**
     * The presenter is ready to go out.
     */
    public void onSuspended() {
        setSuspended(true);
        fireSuspended();
    }

    public synchronized void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    public synchronized void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    public synchronized boolean isPrepared() {
        return prepared;
    }

    public synchronized boolean isSuspended() {
        return suspended;
    }

    private void firePrepared() {
        ITransitionable.OnPrepareListener listener;
        synchronized (this) {
            if (!prepared || onPreparedListener == null) {
                return;
            }
            listener = onPreparedListener;
            onPreparedListener = null;
        }
        listener.onPrepared(owner);
    }

    private void fireSuspended() {
        ITransitionable.OnSuspendListener listener;
        synchronized (this) {
            if (!suspended || onSuspendedListener == null) {
                return;
            }
            listener = onSuspendedListener;
            onSuspendedListener = null;
        }
        listener.onSuspended(owner);
    }
}
