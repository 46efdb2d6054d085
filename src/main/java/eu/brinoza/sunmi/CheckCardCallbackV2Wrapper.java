package eu.brinoza.sunmi;

import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;

/**
 * Base of the read callbacks: each subclass answers every card the reader reports.
 */
public abstract class CheckCardCallbackV2Wrapper implements CheckCardCallbackV2 {
}
