package com.mivavan.jIproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import org.junit.Test;

public class IproxyInterfaceTest {

    @Test
    public void everyIpv4AddressIsListedWhateverTheLengthOfItsText() throws Exception {
        // main lists the interfaces, in a network namespace of its own where lo has the address
        Process p = new ProcessBuilder("unshare", "-rn", "sh", "-c", "ip addr add 127.100.100.100/32 dev lo && exec \""
            + System.getProperty("java.home") + "/bin/java\" -cp \"" + System.getProperty("java.class.path")
            + "\" com.mivavan.jIproxy.IproxyInterface").redirectErrorStream(true).start();
        // The \A delimiter reads all the output as one token; stderr is merged in so that a
        // failure message shows it.
        String printed = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals(printed, 0, p.waitFor());
        assertTrue(printed, printed.contains("ia=/127.100.100.100\n"));
    }
}
