/*
 * Requires that getLittleEndian(0x12345678) give bytes 0x78, 0x56, 0x34, 0x12, and that
 * getBigEndian turn getLittleEndian(-2)'s bytes back into -2.
 */
package com.cyvatra.framework.GCM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GKGCMNotificationTest {

    @Test
    public void littleEndianBytesRoundTrip() throws Exception {
        assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, GKGCMNotification.getLittleEndian(0x12345678));
        assertEquals(-2, GKGCMNotification.getBigEndian(GKGCMNotification.getLittleEndian(-2)));
    }
}
