/*
 * Turns stored integer purchase states into an enum whose ordinals 0, 1 and 2 are PURCHASED,
 * CANCELED and REFUNDED.
 */
package kr.co.sysavan.ssiap.billing;

public final class Purchases {
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static final Companion Companion = new Companion();

        public static final class Companion {
            private Companion() {
            }

            public final PurchaseState fromIndex(int index) {
                PurchaseState[] values = PurchaseState.values();
                // An out-of-range index such as -1 or 3 becomes CANCELED, so an unknown stored
                // code is never read as PURCHASED.
                if (index < 0 || index >= values.length) {
                    return PurchaseState.CANCELED;
                }
                return values[index];
            }
        }
    }

}
