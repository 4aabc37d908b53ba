/*
 * Declares one method, clean(), whose effect each implementer defines.
 */
package com.evbetia.player.util;

public interface Cleanable {
    void clean();
}
