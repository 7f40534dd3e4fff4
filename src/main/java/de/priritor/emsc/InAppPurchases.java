package de.priritor.emsc;

public class InAppPurchases {
	
	public static final int IAB_API_VERSION = 3;
	
    final EMS ems;
    String reply;
    
    /*
     * Connection timeout
     */
    final static int TIMEOUT = 20000;
            
    public InAppPurchases(EMS ems_ref){
        ems = ems_ref;
    }

}
