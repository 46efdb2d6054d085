/*
 * Stand-in for the pay library's constants: the card type a check asks for.
 */
package com.sunmi.pay.hardware.aidl;

public class AidlConstants {

    public enum CardType {
        MIFARE(8);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
