/*
 * Callback for objects that take a voucher reply string.
 */
package de.priritor.emsc;

public interface VoucherMgr {

    public void receive_reply(String voucher_reply);
}
