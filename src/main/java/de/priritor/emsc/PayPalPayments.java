package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/*
 * Notifies the server of in-app PayPal payments.
 */

public class PayPalPayments implements Runnable,VoucherMgr {
		
	/*
	 * A reference to the EMS instance
	 */
	final EMS ems;
	String reply;

	volatile int errcnt;
	
	/*
	 * Connection timeout
	 */
	final static int TIMEOUT = 20000;
    
	public PayPalPayments(EMS ems_ref) {
		ems = ems_ref;
	}

	public void run() {
		processPayPalPayments();
	}

	synchronized void processPayPalPayments() {
		// Get the next task
		final List<String> list = ems.newConfig.get(Config.PAYPAL_PAYMENTS);
		if(list.isEmpty()) { 
			return;
		}

		final List<String> work;

		work = new ArrayList<String>();

		// Do not hold the list locked for  more than a few milliseconds to
		// avoid the GUI hanging for too long!
		synchronized(list) {
			work.addAll(list);
		}

		Iterator<String> it = work.iterator();
		final VoucherMgr v = this;
		ems.registerVoucherMgr(v);
		int doomcounter = 0;
		while(it.hasNext() && ++doomcounter < 5) {
			String s =  it.next();
			final String parts[] = s.split(":", 2);
			int number_of_previous_tries;
			try {
				number_of_previous_tries = Integer.parseInt(parts[0]);
			} catch (NumberFormatException e) {
				// Malformed entry, skip it.
				continue;
			}
			signalPaymentToServer(parts[1]);
			try {
				wait(TIMEOUT);
			} catch (InterruptedException e) {
				// Well, we'll try that again!
				continue;
			}
			boolean success = processReply(s);
			synchronized(list) {
				// Remove the (copied) element, since the order in the
				// original list might have changed.
				list.remove(s);
				if(!success) {
					// Try again later, server might have had a glitch.
					int tries = number_of_previous_tries + 1;
					if(tries < 10) {
						list.add(Integer.toString(tries) + ':' + parts[1]);
					}
				}
			}
		}
		ems.unregisterVoucherMgr(v);
		
		
		// Also write the modified settings to disk.
		ems.newConfig.writeNonValuesToDatabase();
	}

	private void signalPaymentToServer(String payment_json) {
		StringBuilder sb = new StringBuilder(512);
		sb.append("ANDROID_PAYPAL_PAYMENT\n");
		sb.append(ems.newConfig.get(Config.USERNAME));
		sb.append('\n');
		sb.append(ems.clid);
		sb.append('\n');
		sb.append(payment_json);
		sb.append('\n');
		ems.sendVoucherDialog(sb.toString());
	}

    public void receive_reply(String msg) {
            synchronized(this) {
                    reply = msg;
                    this.notify();
            }
    }

	/*
	 * Returns true if the entry can be removed from the list.
	 */
	private boolean processReply(String orig_entry) {
		String local_reply = reply;
		if(local_reply == null) {
			return false;
		}

		String[] lines = Misc.StringSplit(local_reply, '\n');

		int nlines = lines.length;
		final String header = "REPLY ANDROID_PAYPAL_PAYMENT";

		if(header.equals(lines[0])) {
                    if(nlines < 2) {
                        return true;
                    }

                    String state = lines[1];

                    String amount_str = null;

                    if(nlines >= 3) {
                        amount_str = lines[2];
                    }

                    if("OK".equalsIgnoreCase(state)) {
                        Log.getLog().info("Server accepted payment notification.");
                        if(amount_str != null && !"".equals(amount_str) && !"null".equals(amount_str)) {
                            Set<String> credits = ems.newConfig.get(Config.VOUCHER_LOAD_LABELS);
                            if(credits != null) {
                                credits.add(amount_str);
                            }
                        }
                        return true;
                    } else if("NO_SUCH_PAYMENT".equals(state)) {
                        Log.getLog().error("PayPal did not confirm the payment. Are you sure the payment has been made to our account?");
                        Log.getLog().error("You might be using a hacked version of the app. Please ensure you download the app from Google Play or our web server, not some doubious source.");
                    } else if("INCOMPLETE".equals(state)) {
                        Log.getLog().notice("PayPal reports the payment as incomplete. We'll try again later, please be patient.");
                    } else if("ERROR".equals(state)) {
                        Log.getLog().notice("Server replied ERROR to payment notification.");
                        ++errcnt;
                        if(errcnt > 5) {
                            Log.getLog().notice("Removing purchase anyway to get rid of this. Please contact support if your transaction has not been processed.");
                            errcnt = 0;
                            return true;
                        }
                    }
                }
		return false;
	}
        
        
}
