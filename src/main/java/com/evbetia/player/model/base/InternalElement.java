package com.evbetia.player.model.base;

/**
 * Element made by the player itself (not read from JSON), known by its name.
 */
public class InternalElement extends ModelElement<InternalElement> {
    private final String name;

    public InternalElement(String name) {
        this.name = name;
    }

    @Override
    public String getDisplayName() {
        return name != null ? name : super.getDisplayName();
    }
}
