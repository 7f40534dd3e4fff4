/*
 * Frame receiver for UDP mapping whose receiveFrame ignores both its arguments.
 */
package de.priritor.emsc;

import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

public class UDPMapper {

    public static void receiveFrame(Connection connection, Frame frame) {
        ;
    }

}
