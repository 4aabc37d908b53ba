/*
 * Orders items by a nullable order key; a null item or null key counts as Integer.MAX_VALUE / 2,
 * so key 5 sorts before a keyless item.
 */
package com.evbetia.player.offline;

import java.util.Comparator;

public interface IOrderedKey {

    Long getOrderKey();

    class OrderComparator implements Comparator<IOrderedKey> {

        public static final Comparator<IOrderedKey> instance = new OrderComparator();

        @Override
        public int compare(IOrderedKey o1, IOrderedKey o2) {
            // Only the sign of the long difference is returned, as -1, 0 or 1.
            long result = getCompareOrder(o1) - getCompareOrder(o2);

            return result > 0 ? 1 : result < 0 ? -1 : 0;
        }

        public static long getCompareOrder(IOrderedKey x) {
            return x != null && x.getOrderKey() != null ? x.getOrderKey() : Integer.MAX_VALUE / 2;
        }
    }
}
